/*
 * Checks the three photo sources behind the home header's buttons: camera, gallery and social
 * photos. Each ends in SearchActivity with a photo path and app.bitmap set. A non-pro user is sent
 * to the paywall instead. home(pro) opens home and then sets the pro flag, tapHeader taps a button
 * in the header row at position 0, and assertSearchOpens waits for the search screen and returns
 * the path it was given.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.FBMePhotosActivity
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.activities.PaywallActivity
import ai.haystack.dating.activities.SearchActivity
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.widget.Button
import java.io.File
import java.net.ServerSocket
import matchservice.MatchServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PhotoSourcesTest : AppTest() {

    private fun home(pro: Int): MainActivity = home().get().also { app.setPro(pro) }

    private fun tapHeader(main: MainActivity, button: Int) =
            itemAt(main.findViewById<RecyclerView>(R.id.recyclerView), 0).findViewById<Button>(button).performClick()

    private fun assertSearchOpens(main: MainActivity): String {
        // The search screen may start only after posted work has run, so its start is waited for.
        val search = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertNotNull(app.bitmap)
        return search.getStringExtra("photoPath")!!
    }

    @Test
    fun aNonProTapOpensThePaywall() {
        val main = home(0)
        tapHeader(main, R.id.camera_btn_header_main)
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun cameraCapturesIntoAFileProviderFileThenOpensTheSearch() {
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // Registers a camera app so the capture intent resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val main = home(1)
        tapHeader(main, R.id.camera_btn_header_main)

        val capture = shadowOf(main).nextStartedActivity
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output is a content URI under an authority named after the package.
        assertEquals(app.packageName, output.authority)
        // Writes a JPEG where the capture was told to save, then reports success with no data, as
        // a camera that saves to EXTRA_OUTPUT does.
        File(main.photoDesPath).writeBytes(File(photo(300, 200, 0xFF808080.toInt())).readBytes())
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        // The search opens on the captured file itself.
        assertEquals(main.photoDesPath, assertSearchOpens(main))
    }

    @Test
    fun galleryCopiesThePickedPhotoThenOpensTheSearch() {
        val main = home(1)
        tapHeader(main, R.id.lib_btn_header_main)
        val pick = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)

        val picked = File(photo(300, 200, 0xFF808080.toInt())).readBytes()
        val uri = Uri.parse("content://gallery/photo/1")
        // The content resolver serves the picked bytes for this URI.
        shadowOf(app.contentResolver).registerInputStream(uri, picked.inputStream())
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // The search gets a file whose bytes equal the picked photo.
        assertArrayEquals(picked, File(assertSearchOpens(main)).readBytes())
    }

    @Test
    fun socialPhotosPageThroughTheAlbumAndATapDownloadsThePhoto() {
        val main = home(1)
        tapHeader(main, R.id.fb_btn_header_main)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(FBMePhotosActivity::class.java.name, open.component!!.className)

        val photos = Robolectric.buildActivity(FBMePhotosActivity::class.java, open).setup().get()
        // Waits for every page of the album: all USER_PHOTOS items and no next-page cursor left in
        // after.
        waitFor { photos.items.size == MatchServer.USER_PHOTOS && photos.after == null }
        val grid = photos.findViewById<RecyclerView>(R.id.recyclerView)
        // Opening and closing a server socket yields a local port with nothing listening, so this
        // download fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        photos.items[0] = "http://127.0.0.1:$closedPort/photo.jpg"
        grid.adapter.notifyItemChanged(0)
        itemAt(grid, 0).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Please try again." }
        // A failed download shows a toast and closes the loading dialog, and the screen stays open
        // for another tap.
        assertFalse(photos.loadingView!!.isShowing)
        itemAt(grid, 1).performClick()
        waitFor { photos.isFinishing }
        val result = shadowOf(photos).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(photos).resultCode)
        // The downloaded photo decodes 256 pixels wide.
        assertEquals(256, BitmapFactory.decodeFile(result.getStringExtra("url")).width)

        // Handing that result back to home opens the search on the downloaded file.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result)
        assertEquals(result.getStringExtra("url"), assertSearchOpens(main))
    }
}
