/*
 * Lets the user pick one face out of a photo that holds several. Face rectangles and a photo path
 * arrive in the intent, and a background thread crops each rectangle out of the app-wide bitmap.
 * The crops join the photos list that the grid's adapter was built on, so setupViews must run
 * before they arrive. Tapping a face saves it as a JPEG and returns its file path with RESULT_OK;
 * the cancel button or the back key returns RESULT_CANCELED instead.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.adapters.FaceSelectAdapter
import ai.haystack.dating.utilities.Helper
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.widget.Button
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FaceSelectActivity : AppCompatActivity() {

    /**
     * Shared with the FaceSelectAdapter, which holds this same list, so it is only changed on the
     * main thread.
     */
    var photos = ArrayList<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_select)
        App.instance.tracker.setScreenName("Multiface Selection")
        setupViews()

        val rects = intent.getSerializableExtra("rects") as? ArrayList<RectF>
        val photoPath = intent.getStringExtra("photoPath")

        if (rects != null && photoPath != null) doAsync {
            // The bitmap on App.instance is reused when set; otherwise it is loaded from
            // photoPath, resized to the default size, and kept there for later screens.
            if (App.instance.bitmap == null) {
                App.instance.bitmap = Helper.resizeImage(photoPath, Helper.DEFAULT_IMAGE_WIDTH, Helper.DEFAULT_IMAGE_HEIGHT)
            }
            val image: Bitmap? = App.instance.bitmap
            val faces = ArrayList<Bitmap>()
            for (rect in rects) {
                // Float edges are cut down by toInt, so a left of 10.7 starts at pixel 10;
                // createBitmap throws if a rectangle reaches past the image's bounds.
                val faceImg: Bitmap = Bitmap.createBitmap(image, rect.left.toInt(), rect.top.toInt(), rect.width().toInt(), rect.height().toInt())
                faces.add(faceImg)
            }
            // The adapter was built on this same photos list, so it only needs to be told that the
            // list changed. The faces join it on the main thread, which the grid reads it on.
            uiThread {
                photos.addAll(faces)
                findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
            }
        }
    }

    fun setupViews() {
        // The column count comes from Helper.numberOfColumns for this context.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, Helper.numberOfColumns(this))
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The click lambda gets the chosen face bitmap as it.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = FaceSelectAdapter(photos, {

            var photoFile: File = Helper.createImageFile(this)!!
            val outStream = FileOutputStream(photoFile)
            // Quality 100 keeps the JPEG as close to the crop as the format allows.
            it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            outStream.flush()
            outStream.close()

            var intent = Intent()
            intent.putExtra("photoPath", photoFile.absolutePath)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })

        findViewById<Button>(R.id.cancelBtn_face_select).setOnClickListener {
            dismiss()
        }
    }

    fun dismiss() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        // Called after finish so the closing screen uses this exit animation.
        overridePendingTransition(0, R.anim.mini_paywall_show_animation_exit)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                dismiss()
            }
        }
        // dismiss has set the canceled result before super gets the key.
        return super.onKeyDown(keyCode, event)
    }

}
