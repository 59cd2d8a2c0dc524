/*
 * Passes push messages on to the main screen. A received message whose data map has a "url" entry
 * is rebroadcast as an intent carrying that "url" extra. Other messages are dropped, and
 * deleted-message notices are only logged.
 */
package ai.haystack.dating.firebase

import ai.haystack.dating.activities.MainActivity

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class FBMessagingService : FirebaseMessagingService(), AnkoLogger {


    override fun onMessageReceived(rm: RemoteMessage) {
        super.onMessageReceived(rm)
        rm.data["url"]?.let{
            val intent = Intent(MainActivity.PUSH_INTENT_FILTER)
            intent.putExtra("url",  it)
            // Passing the permission limits delivery to receivers that hold
            // MainActivity.BROADCAST_PERMISSION.
            sendBroadcast(intent, MainActivity.BROADCAST_PERMISSION)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()

        info("onDeletedMessages")
    }
}
