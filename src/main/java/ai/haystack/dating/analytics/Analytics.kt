/*
 * Sends analytics events through the tracker held by the App instance, each as a category, an
 * action and an optional label. Each public function fixes its own category and action. Where a
 * label is given, it is the session id, token, search token or URL passed in. None of them reads
 * its Context parameter.
 */
package ai.haystack.dating.analytics

import ai.haystack.dating.App
import android.content.Context
import com.google.android.gms.analytics.HitBuilders

/**
 * Records the app's events on the Google Analytics tracker that App holds.
 */
object Analytics {

    private fun event(category: String, action: String, label: String? = null) {
        val builder = HitBuilders.EventBuilder().setCategory(category).setAction(action)
        // A null label leaves the builder without one, so the event carries only a category and an
        // action.
        label?.let { builder.setLabel(it) }
        // The tracker is looked up on App on each call rather than held here.
        App.getInstance().tracker.send(builder.build())
    }

    fun sessionStarted(context: Context?, uuid: String) = event("Session", "Started", uuid)

    fun sessionEnded(context: Context?, uuid: String) = event("Session", "Ended", uuid)

    fun setFacebookToken(context: Context?, token: String) = event("Login", "Facebook Token", token)

    fun searchTapped(context: Context?, searchToken: String) = event("Home", "Search Tapped", searchToken)

    fun pushShowedDialog(context: Context?) = event("Push", "Dialog Shown")

    fun pushDialogDismissed(context: Context?) = event("Push", "Dialog Dismissed")

    fun pushDialogSelected(context: Context?, url: String) = event("Push", "Dialog Selected", url)

    fun paywallShown(context: Context?) = event("Paywall", "Shown")

    fun paywallUpgradeTapped(context: Context?) = event("Paywall", "Upgrade Tapped")

    fun paywallClosed(context: Context?) = event("Paywall", "Closed")
}
