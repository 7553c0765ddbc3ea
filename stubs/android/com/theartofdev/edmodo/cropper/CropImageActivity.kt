// Stand-in for the edmodo image cropper's crop screen (not served here): crops the centre of the
// picture to the asked aspect ratio, scales it to the asked size, saves it as a PNG in the cache
// folder and hands back its Uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
        val bitmap = source?.let { uri ->
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
        } else {
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.png")
            // Always saved as PNG; the library saves JPEG by default.
            FileOutputStream(file).use { crop(bitmap).compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)))
        }
        finish()
    }

    private fun crop(bitmap: Bitmap): Bitmap {
        val aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0)
        val aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
        var cropped = bitmap
        if (aspectX > 0 && aspectY > 0) {
            var width = bitmap.width
            var height = width * aspectY / aspectX
            if (height > bitmap.height) {
                height = bitmap.height
                width = height * aspectX / aspectY
            }
            cropped = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        val reqWidth = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0)
        val reqHeight = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0)
        return if (reqWidth > 0 && reqHeight > 0) Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true) else cropped
    }
}
