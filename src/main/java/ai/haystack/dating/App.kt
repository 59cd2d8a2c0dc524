/*
 * Sets up app-wide services at process start and exposes them through a static instance. onCreate
 * must run first: it registers the instance, ensures a persisted install uuid exists, starts the
 * analytics session and installs a shared Picasso. The uuid, token and pro flag are written
 * through Helper.store and read back through Helper.fetch, so their values outlive the process.
 * Facebook state is read from the SDK's current access token.
 */
package ai.haystack.dating

import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.utilities.Helper
import android.app.Application
import android.graphics.Bitmap
import com.facebook.AccessToken
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.util.UUID
import org.jetbrains.anko.AnkoLogger

class App : Application(), AnkoLogger {

    companion object {
        /**
         * Set only in onCreate, so reading it any earlier throws an uninitialized-property
         * exception.
         */
        @get:JvmName("instance") lateinit var instance: App
            private set

        private fun setInstance(app: App) {
            instance = app
        }

        fun getInstance(): App {
            return instance
        }

        val SKU_PRO = "pro"
    }

    val uuidkey = "uuid"
    // Persisted in storage; reads always go back to the stored value
    var uuid: String = ""
        get() = Helper.fetch(uuidkey, "")
        set(value) {
            Helper.store(uuidkey, value)
            field = value
        }

    val tokenKey = "token"
    var token: String = ""
        get() = Helper.fetch(tokenKey, "")
        set(value) {
            Helper.store(tokenKey, value)
            field = value
        }

    val tracker: Tracker by lazy {
        GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker)
    }

    /**
     * The setter recycles the previously held bitmap before replacing it, so callers must not keep
     * drawing a bitmap after assigning a new one here.
     */
    var bitmap: Bitmap? = null
        set(value) {
            bitmap?.recycle()
            field = value
        }

    var cancelSearch: Boolean = false

    private var isPro: Int = 0

    fun isLogin(): Boolean {
        // True only when a Facebook token exists and it was granted the user_photos permission.
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().permissions.contains("user_photos")
    }

    val fbtoken: String
        get() = AccessToken.getCurrentAccessToken()?.token ?: ""

    fun setPro(value: Int) {
        isPro = value
        Helper.store("isPro", isPro)
    }

    fun isPro(): Int {
        // Reads the stored flag, defaulting to 0 when nothing was stored.
        return Helper.fetch("isPro", 0)
    }

    override fun onCreate() {
        super.onCreate()
        // Done first so code calling App.getInstance() during the rest of startup finds it set.
        setInstance(this)

        // Local hits are sent every 30 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30)

        // The uuid is generated once, so the analytics session below always gets a non-blank id.
        if (uuid.isBlank()) {
            uuid = UUID.randomUUID().toString()
        }

        Analytics.sessionStarted(this, uuid)

        AppEventsLogger.activateApp(this)

        val pBuild: Picasso.Builder = Picasso.Builder(this)
        pBuild.loggingEnabled(true)
        // Disk cache size is effectively unbounded at Integer.MAX_VALUE bytes.
        pBuild.downloader(OkHttp3Downloader(this, Integer.MAX_VALUE.toLong()))
        Picasso.setSingletonInstance(pBuild.build())
    }

    override fun onTerminate() {
        Analytics.sessionEnded(this, uuid)
        GoogleAnalytics.getInstance(this).dispatchLocalHits()
        super.onTerminate()
    }
}
