/*
 * Signs the user in with Facebook and then with the app's own API, and opens the main screen on
 * success. The login button asks LoginManager for email, friends and photos permissions. The
 * outcome comes back through onActivityResult, which passes it to callbackManager, which calls the
 * callback registered in setupFacebook. A success that includes user_photos sends the token to
 * Analytics and calls login. login calls the API on a background thread, registers the push token
 * only if the login worked, and then either opens MainActivity or shows a toast.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.api.API
import ai.haystack.dating.utilities.Helper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.iid.FirebaseInstanceId
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LoginActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Set in setupFacebook from onCreate; onActivityResult reads it, so it must be set before any
     * login result can arrive.
     */
    lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        App.instance.tracker.setScreenName("Login Screen")

        setupFacebook()

        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            getFacebookToken()
        }

        findViewById<TextView>(R.id.tvTerms).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(API.TOS_LINK))
            startActivity(intent)
        }
    }

    fun setupFacebook() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onCancel() {
                        // Cancelling clears any Facebook session through logOut.
                        LoginManager.getInstance().logOut()
                    }

                    override fun onError(error: FacebookException?) {
                        Toast.makeText(this@LoginActivity, "Error, please try again.", Toast.LENGTH_LONG).show()
                        // Written to the log only when the tag is loggable at ERROR level.
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, error?.toString() ?: "null")
                        }
                    }

                    override fun onSuccess(result: LoginResult?) {
                        result?.let {
                            // Only the permissions granted in this login are checked; without
                            // user_photos, Okay on the alert starts the Facebook login again.
                            if (it.recentlyGrantedPermissions.contains("user_photos")) {
                                Analytics.setFacebookToken(this@LoginActivity, it.accessToken.token)
                                login()
                            } else {
                                alert("Error", "Photos permission is needed.") {
                                    positiveButton("Okay") {
                                        getFacebookToken()
                                    }
                                }.show()
                            }
                        }
                    }
                }
        )
    }

    fun getFacebookToken() {
        // The result does not come back here; it reaches the registered callback through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "user_friends", "user_photos"))
    }

    fun login() {
        val loadingView = Helper.showSpinner(this)

        doAsync {
            // API.login gives a Boolean; registerPush runs on this same background thread, and
            // only on success.
            val result = API.login()
            if (result) {
                registerPush()
            }

            uiThread {
                // The spinner closes whether or not the login worked.
                loadingView.dismiss()

                if (result) {
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing takes this screen off the back stack, so back from MainActivity
                    // does not return to login.
                    finish()

                } else {
                    Toast.makeText(this@LoginActivity, "Please try again later.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun registerPush() {
        // The token can be null if Firebase has not issued one yet; nothing is registered then.
        val pushToken = FirebaseInstanceId.getInstance().token
        if (pushToken != null) API.registerPushToken(pushToken)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passing the result to callbackManager is what makes the FacebookCallback above fire.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

}
