/*
 * Registers the current instance ID token with the API each time it refreshes, but only once
 * App.instance.fbtoken and App.instance.token are both non-blank; a null current token is skipped.
 */
package ai.haystack.dating.firebase

import ai.haystack.dating.App
import ai.haystack.dating.api.API

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import org.jetbrains.anko.AnkoLogger

class FirebaseIDService : FirebaseInstanceIdService(),AnkoLogger {

    override fun onTokenRefresh() {
        super.onTokenRefresh()

        if (!App.instance.fbtoken.isBlank() && !App.instance.token.isBlank()) {
            FirebaseInstanceId.getInstance().token?.let { API.registerPushToken(it) }
        }
    }
}
