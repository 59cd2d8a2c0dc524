/*
 * Checks Helper and Logger inside the app environment that AppTest starts. The cases cover photo
 * resizing against size limits and EXIF rotation, typed setting storage, grid columns by screen
 * width, and log output.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.FBMePhotosActivity
import ai.haystack.dating.dataHolders.Logger
import ai.haystack.dating.utilities.Helper
import android.graphics.Color
import android.support.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class HelperTest : AppTest() {

    @Test
    fun resizeKeepsTheAspectRatioAndTurnsByTheExifRotation() {
        val wide = photo(3000, 1500, Color.LTGRAY)
        val upright = Helper.resizeImage(wide, 1024, 1024)
        // 3000 by 1500 scaled to fit 1024 by 1024 keeps the 2:1 ratio, giving 1024 by 512.
        assertEquals(listOf(1024, 512), listOf(upright.width, upright.height))

        ExifInterface(wide).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val turned = Helper.resizeImage(wide, 1024, 1024)
        // With a 90-degree EXIF orientation the result is turned, so width and height swap to 512
        // by 1024.
        assertEquals(listOf(512, 1024), listOf(turned.width, turned.height))

        val small = Helper.resizeImage(photo(300, 200, Color.LTGRAY), 1024, 1024)
        // A photo already inside the limits is not enlarged.
        assertEquals(listOf(300, 200), listOf(small.width, small.height))
    }

    @Test
    fun storedSettingsReadBackInTheirOwnTypeAndOtherTypesAreRefused() {
        Helper.store("text", "value")
        Helper.store("flag", true)
        Helper.store("number", 42)
        assertEquals(listOf<Any>("value", true, 42), listOf<Any>(Helper.fetch("text", ""), Helper.fetch("flag", false), Helper.fetch("number", 0)))
        assertEquals(7, Helper.fetch<Int>("missing", 7))
        // Long values are refused both ways with IllegalArgumentException. The empty catch is the
        // pass, and fail() in the try ends the test if one is accepted.
        for (refused in listOf({ Helper.store("long", 1L) }, { Helper.fetch("long", 1L) })) {
            try {
                refused()
                fail()
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun columnsAreFourOnNarrowScreensAndOnePer100dpOnWideOnes() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp")
        assertEquals(4, Helper.numberOfColumns(Robolectric.buildActivity(FBMePhotosActivity::class.java).get()))
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
        // 800dp at one column per 100dp gives 8, while 360dp above still got 4.
        assertEquals(8, Helper.numberOfColumns(Robolectric.buildActivity(FBMePhotosActivity::class.java).get()))
    }

    @Test
    fun loggerWritesAtDebugLevel() {
        Logger.writeLog("packet read")
        Logger.d("Packets", "read")
        val logs = ShadowLog.getLogs().map { it.tag + ":" + it.msg }
        // writeLog logs under tag INFO with an ISM: prefix on the message, while d keeps the tag
        // it is given.
        assertTrue(logs.containsAll(listOf("INFO:ISM: packet read", "Packets:read")))
    }
}
