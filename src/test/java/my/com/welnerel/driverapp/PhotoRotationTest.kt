/*
 * Writes an 80 by 60 JPEG tagged with EXIF orientation ROTATE_90 and checks that
 * HandlerPhoto.rotateImage returns it upright.
 */
package my.com.welnerel.driverapp

import android.media.ExifInterface
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import my.com.welnerel.driverapp.classes.HandlerPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PhotoRotationTest : AppTest() {

    @Test
    fun photoTakenSidewaysIsTurnedUpright() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).get()
        val photo = File(app.filesDir, "sideways.jpg")
        ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val upright = HandlerPhoto(app, activity).rotateImage(Uri.fromFile(photo))
        // Expected 30 by 40: the 90-degree turn swaps width and height, and each side is half of
        // the source's 60 and 80.
        assertEquals(30, upright.width)
        assertEquals(40, upright.height)
    }
}
