/*
 * Covers the paywall screens and the rate screen. Tapping upgrade with no purchase coming back
 * leaves the user unpaid. A purchase that does come back is broadcast for confirmation, and its
 * paywall closes. The rate button opens the store or, failing that, the store's web page.
 * IabHelper.setPurchaseForNextFlow sets what the next purchase flow returns, and confirmations
 * collects the purchase broadcasts.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.activities.PaywallActivity
import ai.haystack.dating.fragments.PaywallMiniFragment
import ai.haystack.dating.fragments.RateFragment
import ai.haystack.dating.utilities.billUtil.IabHelper
import ai.haystack.dating.utilities.billUtil.Purchase
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PaywallTest : AppTest() {

    /**
     * Every broadcast the app has sent with the confirm-purchase action, in sending order.
     */
    private fun confirmations() = shadowOf(app).broadcastIntents.filter { it.action == MainActivity.CONFIRM_PURCHASE_FILTER }

    @Test
    fun upgradeIsUnpaidUnlessAPurchaseComesBackAndTheServerRefusesToConfirmIt() {
        // Starts home so a MainActivity is running when the confirmation is broadcast.
        val main = home().get()
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        paywall.findViewById<Button>(R.id.pay_btn_paywall).performClick()
        // With no purchase set for the flow, the tap leaves the paywall open and broadcasts
        // nothing.
        assertFalse(paywall.isFinishing)
        assertTrue(confirmations().isEmpty())

        IabHelper.setPurchaseForNextFlow(Purchase("{\"productId\":\"pro\"}"))
        paywall.findViewById<Button>(R.id.pay_btn_paywall).performClick()
        assertTrue(paywall.isFinishing)
        // The purchase's JSON goes out unchanged as purchaseInfo, exactly once.
        assertEquals("{\"productId\":\"pro\"}", confirmations().single().getStringExtra("purchaseInfo"))
        // The server refuses the receipt, so the user stays non-pro.
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not validate receipt, retry purchase." }
        assertEquals(0, app.isPro())
    }

    @Test
    fun theMiniPaywallStaysWhenUnpaidAndConfirmsAPurchase() {
        val main = home().get()
        val paywall = PaywallMiniFragment()
        paywall.arguments = Bundle().apply { putByteArray("data", ByteArray(0)) }
        main.supportFragmentManager.beginTransaction().add(R.id.container_main_fragment, paywall).commitNow()
        // The fragment opens showing the text4_paywall string.
        assertEquals(app.getString(R.string.text4_paywall), paywall.view!!.findViewById<TextView>(R.id.textView7).text.toString())

        paywall.view!!.findViewById<Button>(R.id.pay_btn_paywall).performClick()
        // An unpaid tap leaves the fragment in place.
        assertTrue(paywall.isAdded)
        IabHelper.setPurchaseForNextFlow(Purchase("receipt"))
        paywall.view!!.findViewById<Button>(R.id.pay_btn_paywall).performClick()
        // Idling lets the main thread run what the tap posted before the fragment is checked.
        shadowOf(main.mainLooper).idle()
        assertFalse(paywall.isAdded)
        assertEquals("receipt", confirmations().single().getStringExtra("purchaseInfo"))
    }

    @Test
    fun rateOpensTheStoreOrElseItsWebPage() {
        val main = home().get()
        main.goToRateScreen()
        shadowOf(main.mainLooper).idle()
        val rate = main.supportFragmentManager.findFragmentById(R.id.container_main_fragment) as RateFragment
        val button = rate.view!!.findViewById<Button>(R.id.btn_Rate)
        assertEquals("Request Celebrity", button.text.toString())

        button.performClick()
        // Robolectric records the start although nothing resolves the market link, as
        // checkActivities is off by default.
        assertEquals("market://details?id=" + app.packageName, shadowOf(main).nextStartedActivity.dataString)

        val web = "https://play.google.com/store/apps/details?id=" + app.packageName
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        // From here, starting an intent that nothing resolves throws. The market link therefore
        // fails, and the button falls back to the web page, the only link with a resolver.
        shadowOf(app).checkActivities(true)
        button.performClick()
        assertEquals(web, shadowOf(main).nextStartedActivity.dataString)
    }
}
