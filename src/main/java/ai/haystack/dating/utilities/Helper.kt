/*
 * Collects app-wide helpers in one singleton: typed reads and writes to the "default" private
 * preferences, screen-size and dp maths, loading dialogs, and image file handling. store and fetch
 * choose the preference call from the runtime type of the value or default, so a key should be
 * read with the type it was written with. numberOfColumns builds on getScreenWidthInDP and
 * WIDTH_OF_CELL. createImageFile supplies a photo destination, resizeImage decodes a path into a
 * bounded, turned bitmap, and writeInputStreamToFile copies a stream into a file.
 */
package ai.haystack.dating.utilities

import ai.haystack.dating.App
import ai.haystack.dating.R

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.media.ExifInterface
import android.util.DisplayMetrics
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.progressStyle

object Helper : AnkoLogger {

    /**
     * Only String, Boolean and Int are handled; any other type, null included, throws
     * IllegalArgumentException before anything is written.
     */
    fun <U> store(key: String, value: U) {
        val sharedPreferences = App.getInstance().getSharedPreferences("default", Context.MODE_PRIVATE)
        when (value) {
            is String -> {
                sharedPreferences.edit().putString(key, value).apply()
            }
            is Boolean -> {
                sharedPreferences.edit().putBoolean(key, value).apply()
            }
            is Int -> {
                sharedPreferences.edit().putInt(key, value).apply()
            }
            else -> {
                throw IllegalArgumentException("Please add this type")
            }
        }

    }

    /**
     * The type of defaultValue picks the getter, so fetch("k", 0) yields an Int and fetch("k",
     * false) a Boolean; a null or other default throws IllegalArgumentException, and the cast to U
     * is unchecked.
     */
    fun <U> fetch(key: String, defaultValue: U): U {
        val sharedPreferences = App.getInstance().getSharedPreferences("default", Context.MODE_PRIVATE)
        when (defaultValue) {
            is Boolean -> {
                val value = sharedPreferences.getBoolean(key, defaultValue)
                return value as U
            }
            is String -> {
                val value = sharedPreferences.getString(key, defaultValue)
                return value as U
            }
            is Int -> {
                val value = sharedPreferences.getInt(key, defaultValue)
                return value as U
            }
            else -> {
                throw IllegalArgumentException("Please add this type")
            }
        }

    }

    val DEFAULT_IMAGE_HEIGHT: Int = 1024
    val DEFAULT_IMAGE_WIDTH: Int = 1024

    /**
     * This is the column width in dp that numberOfColumns divides the screen width by.
     */
    val WIDTH_OF_CELL: Int = 100

    fun getScreenWidthInDP(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Pixels divided by density give dp; for example, 1080 px at density 3.0 is 360 dp.
        return Math.round(displayMetrics.widthPixels / displayMetrics.density)
    }

    fun getScreenWidthInPx(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    //Returning the version name of the application
    val versionName: String
        /**
         * Looked up again on every read, using the app's own package name.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        get() = App.getInstance().packageManager.getPackageInfo(App.getInstance().packageName, 0).versionName

    //Returning the loading layout
    fun showLoadingView(context: Context): ProgressDialog {

        // Anko builds and shows the dialog, and the caller keeps the returned dialog to dismiss
        // it.
        return context.indeterminateProgressDialog("Loading...") {
            progressStyle = ProgressDialog.STYLE_SPINNER
            setCanceledOnTouchOutside(false)
        }
    }

    fun showSpinner(context: Context): Dialog {
        val alert = Dialog(context)
        // The transparent window background leaves only the view_loading content visible.
        alert.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alert.setContentView(R.layout.view_loading)
        // Outside touches don't dismiss it, but back can still cancel it because setCancelable is
        // left at its default.
        alert.setCanceledOnTouchOutside(false)

        alert.show()
        return alert
    }


    fun numberOfColumns(activity: Activity): Int {
        val widthOfScreenInDP = getScreenWidthInDP(activity)
        // Screens of 600 dp or wider get one column per 100 dp by integer division, so 720 dp
        // gives 7; narrower screens get 4.
        if (widthOfScreenInDP >= 600) {
            return widthOfScreenInDP / WIDTH_OF_CELL
        }
        return 4
    }

    //Converting dp to pixel
    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return Math.round(dp.toFloat() * density)
    }

    //Creating an image file, or null if it can't be created
    fun createImageFile(context: Context): File? {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile puts a random part between this prefix and ".jpg", so two calls in the
        // same second still get distinct files.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // This can be null when external storage is unavailable; createTempFile then falls back to
        // the system temp directory.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var image: File? = null
        try {
            image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
            )
        } catch (e: Exception) {
        }
        // Any failure in createTempFile is swallowed, so the caller gets null.
        return image
    }

    //Resizing image
    fun resizeImage(
        filePath: String,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap {
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and decodes no
        // pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        val width = options.outWidth
        val height = options.outHeight
        val bitmap: Bitmap

        // Images already within both limits are decoded at full size, with no EXIF rotation
        // applied.
        if (width <= targetWidth && height <= targetHeight) {
            bitmap = BitmapFactory.decodeFile(filePath)
        } else {
            var inSampleSize = 1
            val heightRatio = height / 2
            val widthRatio = width / 2

            // The loop doubles the sample size while half of each side, divided by it, still
            // reaches the target. For 4000x3000 into 1024x1024 the halves are 2000 and 1500: size
            // 1 passes, size 2 gives 1000, which fails, so the decode is about 2000x1500.
            while (heightRatio / inSampleSize >= targetHeight && widthRatio / inSampleSize >= targetWidth) {
                inSampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize


            val exifInterface = ExifInterface(filePath)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            val rotationAngle: Int = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

            val matrix = Matrix()
            // The rotation pivots on the centre of the full-size bounds from the first pass.
            matrix.setRotate(rotationAngle.toFloat(), width.toFloat() / 2, height.toFloat() / 2)

            var sourceBitmap = BitmapFactory.decodeFile(filePath, options)
            var newBitmap: Bitmap
            // After the sampled decode, outWidth and outHeight hold the decoded size; if that
            // already fits, only the rotation is applied.
            if (options.outWidth <= targetWidth && options.outHeight <= targetHeight) {
                newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true)
            } else {
                val ratioX = targetWidth / options.outWidth.toFloat()
                val ratioY = targetHeight / options.outHeight.toFloat()
                // Taking the smaller ratio keeps the aspect ratio and fits both limits; for
                // example, 2000x1500 into 1024x1024 gives min(0.512, 0.683) = 0.512, which is
                // about 1024x768.
                val ratio = Math.min(ratioX, ratioY)

                // postScale follows the rotation in the same matrix, so createBitmap turns and
                // scales the bitmap in one pass.
                matrix.postScale(ratio, ratio)

                newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true)

            }

            val message = "original size (" + sourceBitmap.width + "," + sourceBitmap.height + "), resize (" + newBitmap.width + ",," + newBitmap.height + "), ratation:" + rotationAngle
            // loggerTag comes from AnkoLogger, and the message is only written when INFO is
            // loggable for it.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, message)
            }
            // createBitmap hands back the source itself when nothing is cropped, scaled or turned
            if (newBitmap !== sourceBitmap) sourceBitmap.recycle()
            sourceBitmap=newBitmap
            bitmap = sourceBitmap
        }
        return bitmap
    }


    //Writing the input stream into a file
    fun writeInputStreamToFile(inputStream: InputStream, file: File): Boolean {
        // Copies the whole stream into the file, replacing its contents, and closes both streams
        // on every path; any exception gives false instead of propagating.
        try {
            @Suppress("NAME_SHADOWING") var inputStream: InputStream? = inputStream
            var output: OutputStream? = null
            try {
                output = FileOutputStream(file)
                var read = 0
                do {
                    val bytes = ByteArray(1024 * 1024)
                    // read fills up to 1 MB and returns -1 at the end of the stream, which ends
                    // the loop; a partial count writes only those bytes.
                    read = inputStream!!.read(bytes)
                    if (read != -1) {
                        output!!.write(bytes, 0, read)
                    }
                } while (read != -1)
                // Closing here lets a failing close return false before true is reached; finally
                // then closes both again.
                output!!.close()
                inputStream!!.close()
                return true
            } catch (e: Exception) {
                return false
            } finally {
                output?.close()
                inputStream?.close()
            }
        } catch (e: Exception) {
            // Catches exceptions from the closes in finally, which the inner catch can't reach.
            return false
        }
    }
}
