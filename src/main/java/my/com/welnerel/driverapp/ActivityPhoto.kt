/*
 * Displays an image received as a string extra: onCreate sets up the toolbar with an up arrow,
 * converts the string to a bitmap through HandlerPhoto and shows it, and onOptionsItemSelected
 * handles that arrow.
 */
package my.com.welnerel.driverapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import my.com.welnerel.driverapp.classes.HandlerPhoto
import my.com.welnerel.driverapp.photoutils.DynamicImageView

class ActivityPhoto : AppCompatActivity() {

    private lateinit var handlerPhoto : HandlerPhoto
    private lateinit var imageView : DynamicImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        handlerPhoto = HandlerPhoto(this, this)

        val toolbar: Toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        imageView = findViewById(R.id.image_view)

        val extras = intent.extras
        var imageString = extras?.getString("ImageString")

        // The launching intent must carry an ImageString extra; without it the non-null assertion
        // throws.
        var bitmap = handlerPhoto.convertStringToBitmap(imageString!!)

        // A null bitmap leaves the view with its layout default.
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This is the up arrow enabled above; other items fall through to super.
            android.R.id.home -> {
                // Handle the back button press
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
