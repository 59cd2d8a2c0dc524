/*
 * Tests push handling. A message sent to FBMessagingService, or a MainActivity launch, carries a
 * "url" extra from server.pushUrl. Either one leads to an alert dialog with that title, and its
 * items are checked. A token refresh sent to FirebaseIDService before sign-in stores nothing on
 * the server; after sign-in it stores the FirebaseInstanceId token.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.firebase.FBMessagingService
import ai.haystack.dating.firebase.FirebaseIDService
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PushTest : AppTest() {

    @Test
    fun aPushMessageShowsTheDialogFromItsUrlAndAButtonOpensItsLink() {
        // The activity is kept so its shadow can report what the dialog's items start.
        val main = home().get()
        // The intent's action and "url" extra imitate an incoming message; startCommand passes
        // flags 0 and startId 1.
        Robolectric.buildService(FBMessagingService::class.java, Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("url", server.pushUrl("New faces nearby"))).create().startCommand(0, 1)

        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("New faces nearby", shadowOf(dialog).title.toString())
        assertEquals(listOf("Open", "Later"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(0)
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.endsWith("/offer"))
        // nextStartedActivity removes the intent it returns, so the null below shows that "Later"
        // started nothing after "Open"'s intent was taken.
        shadowOf(dialog).clickOnItem(1)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aLaunchCarryingAUrlShowsItsDialogOnceHomeHasLoaded() {
        signIn()
        app.setPro(1)
        Robolectric.buildActivity(MainActivity::class.java,
                Intent().putExtra("url", server.pushUrl("Welcome back"))).setup()
        assertEquals("Welcome back", shadowOf(waitFor { ShadowAlertDialog.getLatestAlertDialog() }).title.toString())
    }

    @Test
    fun aRefreshedPushTokenIsRegisteredOnlyWhenSignedIn() {
        val refresh = Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)
        Robolectric.buildService(FirebaseIDService::class.java, refresh).create().startCommand(0, 1)
        signIn()
        // The fixed wait gives the earlier, signed-out refresh time to reach the server, so the
        // null check is not passed only because it ran first.
        Thread.sleep(200)
        assertNull(server.pushTokenOf(app.token))

        // The same refresh sent again, now signed in with startId 2, registers the token.
        Robolectric.buildService(FirebaseIDService::class.java, refresh).create().startCommand(0, 2)
        assertEquals(FirebaseInstanceId.getInstance().token, waitFor { server.pushTokenOf(app.token) })
    }
}
