/*
 * Exercises sign-in. Launch keeps the stored device id across an App restart. The social login
 * result decides between opening home, asking again for photos permission and reporting a refusal.
 * An expired server session is renewed by logging in again. answerSignIn plays the social login
 * screen by answering the request the activity started for a result.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.LoginActivity
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.api.API
import ai.haystack.dating.utilities.Helper
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    private fun answerSignIn(login: LoginActivity, token: String, vararg granted: String) {
        // The sign-in request the activity started for a result, answered below with the token and
        // granted permissions as extras.
        val signIn = shadowOf(login).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_SIGN_IN, signIn.intent.action)
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, token).putStringArrayListExtra(LoginManager.EXTRA_GRANTED, arrayListOf(*granted)))
    }

    @Test
    fun launchKeepsItsUuidAndShowsTheSignInScreen() {
        val uuid = app.uuid
        assertTrue(uuid.isNotBlank())
        clearPicasso()
        app.onCreate()
        // Running onCreate again on the same App, after clearing Picasso's singleton so it can be
        // set again, leaves the stored id unchanged.
        assertEquals(uuid, Helper.fetch(app.uuidkey, ""))

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.findViewById<Button>(R.id.loginBtn).isShown)
        login.findViewById<TextView>(R.id.tvTerms).performClick()
        // Tapping the terms text opens the terms link.
        assertEquals(API.TOS_LINK, shadowOf(login).nextStartedActivity.dataString)
    }

    @Test
    fun signInWithPhotosLogsInRegistersPushAndOpensHome() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.loginBtn).performClick()
        answerSignIn(login, "social-token", "email", "user_photos")

        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // A non-blank session token and pro flag 0 show the server's login answer was stored.
        assertTrue(app.token.isNotBlank())
        assertEquals(0, app.isPro())
        // The server has the device's push token registered under this session's token.
        assertEquals(FirebaseInstanceId.getInstance().token, server.pushTokenOf(app.token))
    }

    @Test
    fun withoutPhotosTheUserIsAskedAgainAndARefusedLoginSaysSo() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.loginBtn).performClick()
        answerSignIn(login, "social-token", "email")
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Photos permission is needed.", shadowOf(alert).message)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button starts sign-in again, so a second answer can be given below.
        shadowOf(login.mainLooper).idle()

        // The server refuses a sign-in without a token.
        answerSignIn(login, "", "user_photos")
        // waitFor returns once any toast has appeared.
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
    }

    @Test
    fun anExpiredSessionLogsInAgainAndRetriesOnce() {
        signIn()
        val expired = app.token
        server.expireSessions()
        // After the server expires all sessions, the call logs in again with the current social
        // token and succeeds under a new session token.
        assertTrue(API.getFreeSearches().first)
        assertNotEquals(expired, app.token)

        server.expireSessions()
        com.facebook.AccessToken.setCurrentAccessToken(null)
        // With no social token the new login is refused, so the call returns false with no result.
        assertEquals(Pair(false, null), API.getFreeSearches())
    }
}
