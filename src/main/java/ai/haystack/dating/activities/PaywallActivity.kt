/*
 * Shows a subscription paywall and runs the purchase through IabHelper. onCreate builds the helper
 * and wires the pay button to start the subscription flow. The billing result comes back through
 * onActivityResult, which hands it to the helper so the purchase listener can fire. A successful
 * purchase's JSON is broadcast within this app's package and the screen closes, and onDestroy
 * releases the helper.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.utilities.billUtil.IabHelper
import ai.haystack.dating.utilities.billUtil.IabResult
import ai.haystack.dating.utilities.billUtil.Purchase

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.TextView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class PaywallActivity : AppCompatActivity(),AnkoLogger {

    /**
     * Assigned in setupBuyHelper during onCreate; the click handler and onActivityResult rely on
     * it already being set.
     */
    lateinit var buyHelper: IabHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)
        App.instance.tracker.setScreenName("Full Paywall")
        setupBuyHelper()
        findViewById<Button>(R.id.pay_btn_paywall).setOnClickListener {
            Analytics.paywallUpgradeTapped(this@PaywallActivity)
            // REQUEST_CODE tags the purchase screen so the result forwarded from onActivityResult
            // can be matched to this flow.
            buyHelper.launchSubscriptionPurchaseFlow(this@PaywallActivity, App.SKU_PRO, REQUEST_CODE, object: IabHelper.OnIabPurchaseFinishedListener{
                override fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?) {
                    // Only success is acted on, so failures and cancellations leave the paywall
                    // open; a null result would throw here.
                    if (result!!.isSuccess)
                        confirmPurchase(purchase!!.originalJson)
                }

            })
        }

        // Each text gets its first character coloured
        with(getString(R.string.text4_paywall)) {
            var spanStr = SpannableString(this)
            // The range 0 to 1 covers only the first character, and EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge uncoloured; an empty string resource would make setSpan
            // throw.
            spanStr.setSpan(ForegroundColorSpan(resources.getColor(R.color.login_bg_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textView7).text = spanStr
        }

        with(getString(R.string.text3_paywall)) {
            var spanStr = SpannableString(this)
            spanStr.setSpan(ForegroundColorSpan(resources.getColor(R.color.login_bg_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textView10).text = spanStr
        }

        with(getString(R.string.text2_paywall)) {
            var spanStr = SpannableString(this)
            spanStr.setSpan(ForegroundColorSpan(resources.getColor(R.color.login_bg_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textView9).text = spanStr
        }

        with(getString(R.string.text1_paywall)) {
            var spanStr = SpannableString(this)
            spanStr.setSpan(ForegroundColorSpan(resources.getColor(R.color.login_bg_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textView8).text = spanStr
        }
    }

    fun setupBuyHelper() {
        buyHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        buyHelper.enableDebugLogging(true, "buy1989")
        buyHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult?) {

            }
        })
    }

    fun confirmPurchase(purchaseInfo:String) {
        // setPackage keeps the broadcast inside this app, and the raw purchase JSON travels under
        // the "purchaseInfo" extra.
        sendBroadcast(Intent().setAction(MainActivity.CONFIRM_PURCHASE_FILTER).setPackage(packageName).putExtra("purchaseInfo", purchaseInfo))
        finish()
    }

    override fun onDestroy() {
        Analytics.paywallClosed(this)
        // Any error from disposal is logged, so super.onDestroy still runs.
        try {
            buyHelper.disposeWhenFinished()
        } catch (e: Exception) {
            info(e)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The private setter means only the companion object can change this value; other code can
         * only read it.
         */
        var REQUEST_CODE = 1001
            private set
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded before super so the helper can finish the purchase and call the listener set
        // up in onCreate.
        buyHelper.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
