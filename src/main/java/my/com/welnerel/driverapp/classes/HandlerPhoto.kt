/*
 * Stores, loads and converts JPEG pictures kept in an app-private directory named imageDir. Every
 * file method builds the same path, directory plus picName plus ".jpg", so a picture saved under
 * one name is found, loaded and removed only under that same name; a null name becomes the file
 * "null.jpg". rotateImage turns a picked image Uri into an upright, half-size bitmap, saveFile
 * writes a bitmap to disk, and the Base64 pair turns bitmaps into text and back.
 */
package my.com.welnerel.driverapp.classes

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class HandlerPhoto(var context: Context, var activity: Activity) {
    /**
     * Rotates the bitmap by the given degrees, then writes it as a JPEG at quality 50. Returns
     * false without writing when a file of that name already exists, so an existing picture is
     * never overwritten; remove it first to replace it.
     */
    fun saveFile(b: Bitmap, picName: String?, rotation: Float): Boolean {
        val matrix = Matrix()

        matrix.postRotate(rotation)
        // filter true smooths the rotated pixels; a 90 or 270 degree rotation swaps width and
        // height.
        val rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true)

        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        Log.d("DIR", directory.absolutePath.toString())
        val mypath = File(directory, "$picName.jpg")
        if (!mypath.exists()){
            Log.d("path",mypath.toString())
            try{
                FileOutputStream(mypath).use { fos ->
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                    fos.flush()
                }
                return true
            }catch (e: IOException){
                // No partial file is left behind
                e.printStackTrace()
                mypath.delete()
            }
        }
        return false
    }

    fun checkFileExist(picName: String?): Boolean{
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")
        if (mypath.exists()){
            return true
        }
        return false
    }

    /**
     * Returns the path whether or not the file exists; call checkFileExist first when that
     * matters.
     */
    fun getImage(picName: String?): File{
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")
        Log.d("path",mypath.toString())
        return mypath
    }

    fun getImageAsBitmap(picName: String?): Bitmap?{
        var b: Bitmap? = null
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")
        if (mypath.exists()){
            Log.d("path",mypath.toString())
            val path = mypath.path
            // Stays null when the file is missing, and decodeFile also yields null for a file it
            // cannot decode.
            b = BitmapFactory.decodeFile(path)
        }
        return b
    }

    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 70 here differs from the 50 used in saveFile; each call re-encodes, so repeated
        // round trips lose detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }

    fun convertBitmapToString(bitmap: Bitmap):String {
        // NO_WRAP keeps the text on one line; convertStringToBitmap decodes with the same flag.
        val imageStr = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.NO_WRAP)
        return imageStr
    }

    fun removeImage(picName: String){
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory) {
            File(directory, "$picName.jpg").delete()
        }
    }

    fun removeAllImages(){
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if (directory.isDirectory) {
            val children = directory.list()
            // Deletes every entry in the directory, not only files ending in .jpg.
            for (child in children) {
                File(directory, child).delete()
            }
        }
    }

    fun rotateImage(imageUri: Uri): Bitmap {
        // use closes the stream once the EXIF tags are read, so a second stream is opened below
        // for decoding the pixels.
        val ei = context.contentResolver.openInputStream(imageUri)!!.use { ExifInterface(it) }
        val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        var rotatedBitmap: Bitmap? = null
        var rotationAngle = 0
        // Any other orientation, including flips and undefined, keeps angle 0.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270
        }
        val matrix = Matrix()
        matrix.postRotate(rotationAngle.toFloat())
        val opts = BitmapFactory.Options()
        // Halves each side: a 4000x3000 photo decodes to 2000x1500, and with a 90 degree tag ends
        // as 1500x2000.
        opts.inSampleSize = 2
        val srcBitmap = context.contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it, null, opts) }
        rotatedBitmap = Bitmap.createBitmap(srcBitmap!!, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        return rotatedBitmap
    }

    fun compressImage(bitmap: Bitmap):Bitmap{
        return bitmap
    }

    fun convertStringToBitmap(base64: String): Bitmap {
        val imageBytes = Base64.decode(base64, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    fun generateThumbnail(bitmap: Bitmap): Bitmap{
        // Always 450x450 whatever the source shape, so a 2000x1500 bitmap is stretched; filter
        // false uses nearest-neighbour sampling.
        val thumbnail = Bitmap.createScaledBitmap(bitmap, 450, 450, false)
        return thumbnail
    }
}
