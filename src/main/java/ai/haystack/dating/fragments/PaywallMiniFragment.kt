/*
 * Shows a small subscription paywall and runs the in-app purchase of App.SKU_PRO through
 * IabHelper. onCreate logs the screen and builds the helper, and onViewCreated fills the image and
 * texts. The pay button then starts the purchase flow. The billing result comes back through
 * onActivityResult and is handed to the helper, which calls the purchase listener. On success the
 * purchase JSON is broadcast to MainActivity and the fragment removes itself, and onDestroy
 * disposes the helper.
 */
package ai.haystack.dating.fragments

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.utilities.billUtil.IabHelper
import ai.haystack.dating.utilities.billUtil.IabResult
import ai.haystack.dating.utilities.billUtil.Purchase

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class PaywallMiniFragment : Fragment(),AnkoLogger {

    companion object {
        /**
         * Passed to the purchase flow, so the same value comes back in onActivityResult along with
         * the billing result.
         */
        val REQUEST_CODE = 1001
    }
    /**
     * Assigned in onCreate through setupBuyHelper, so startPurchasing, onActivityResult and
     * onDestroy all rely on onCreate having run first.
     */
    lateinit var purchaseHelper: IabHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.instance.tracker.setScreenName("Mini Paywall")
        Analytics.paywallShown(context)
        setupBuyHelper()
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_paywall_mini, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be present and hold a "data" byte array, which is decoded whole (offset
        // 0, length its size) into the bitmap shown in imageView3.
        arguments!!.apply {
            getByteArray("data").let {
                val img = BitmapFactory.decodeByteArray(it, 0, it.size)
                this@PaywallMiniFragment.view.findViewById<ImageView>(R.id.imageView3).setImageBitmap(img)
            }
        }
        this.view.findViewById<Button>(R.id.pay_btn_paywall).setOnClickListener {
            Analytics.paywallUpgradeTapped(context)
            startPurchasing()
        }

        // Each of the four paywall strings gets login_bg_color on its first character only: the
        // span runs from index 0 to 1, exclusive at both ends, so every string must be at least
        // one character long.
        val spanStr = SpannableString(getString(R.string.text4_paywall))
        spanStr.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.login_bg_color)),
            0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.view.findViewById<TextView>(R.id.textView7).text = spanStr

        val spanStr1 = SpannableString(getString(R.string.text3_paywall))
        spanStr1.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.login_bg_color)),
            0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.view.findViewById<TextView>(R.id.textView10).text = spanStr1

        val spanStr2 = SpannableString(getString(R.string.text2_paywall))
        spanStr2.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.login_bg_color)),
            0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.view.findViewById<TextView>(R.id.textView9).text = spanStr2

        val spanStr3 = SpannableString(getString(R.string.text1_paywall))
        spanStr3.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.login_bg_color)),
            0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.view.findViewById<TextView>(R.id.textView8).text = spanStr3

    }

    override fun onResume() {
        super.onResume()
        info("on Resume")
    }
    fun setupBuyHelper(){
        purchaseHelper = IabHelper(context,"YOUR_BASE64_ENCODED_PUBLIC_KEY")
        purchaseHelper.enableDebugLogging(true,"buy1989")
        purchaseHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {}
        })
    }

    fun startPurchasing(){
        // Any exception thrown while launching the flow is caught and discarded, so a failed
        // launch leaves the screen as it was.
        try { purchaseHelper.launchSubscriptionPurchaseFlow(activity, App.SKU_PRO, REQUEST_CODE,
                object : IabHelper.OnIabPurchaseFinishedListener {
                    override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase) {
                        // Only a successful result forwards the purchase's original JSON; any
                        // other result ends here with no message.
                        if (result.isSuccess) {
                            confirmPurchase(purchase.originalJson)
                        }
                    }
                })
        } catch (e:Exception){

        }
    }

    fun confirmPurchase(purchaseInfo:String){


        // The JSON goes out as the "purchaseInfo" extra of a CONFIRM_PURCHASE_FILTER broadcast,
        // and the fragment then removes itself.
        Intent(MainActivity.CONFIRM_PURCHASE_FILTER).apply {
            putExtra("purchaseInfo", purchaseInfo)
          activity.sendBroadcast(this)
        }

        activity.supportFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onDestroy() {
        Analytics.paywallClosed(context)
        // The closing event is logged on every destroy, purchase or not; exceptions from disposing
        // are caught so that super.onDestroy still runs.
        try {
            purchaseHelper.apply {
                disposeWhenFinished()
            }
        } catch (e:Exception){

        }
        super.onDestroy()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Forwarded to the helper before super, so the helper can deliver the billing result to
        // the listener given in startPurchasing.
        purchaseHelper.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

    }
}
