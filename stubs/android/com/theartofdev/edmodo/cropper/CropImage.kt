// Stand-in for the edmodo image cropper library (not served here): the builder that starts the
// crop screen, the pick and permission helpers and the crop result, as the app calls them.
package com.theartofdev.edmodo.cropper

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object CropImage {

    const val PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X"
    internal const val EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y"
    internal const val EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH"
    internal const val EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT"
    internal const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * The picture a gallery pick returned.
     */
    fun getPickImageResultUri(context: Context, data: Intent?): Uri = data?.data ?: Uri.EMPTY

    /**
     * True when the picture can't be read without the storage permission, which is not granted.
     */
    fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) return false
        return try {
            context.contentResolver.openInputStream(uri)?.close()
            false
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Never null here, even without data; the library returns null when data is null.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data?.getParcelableExtra(EXTRA_RESULT))

    class ActivityResult(val uri: Uri?)

    class ActivityBuilder(private val source: Uri) {
        private val intent = Intent().putExtra(EXTRA_SOURCE, source)

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX).putExtra(EXTRA_ASPECT_Y, aspectRatioY)
            return this
        }

        /**
         * Only the rectangle shape exists here, so the shape changes nothing.
         */
        fun setCropShape(cropShape: CropImageView.CropShape) = this

        fun setRequestedSize(reqWidth: Int, reqHeight: Int): ActivityBuilder {
            intent.putExtra(EXTRA_WIDTH, reqWidth).putExtra(EXTRA_HEIGHT, reqHeight)
            return this
        }

        fun start(context: Context, fragment: Fragment) {
            intent.setClass(context, CropImageActivity::class.java)
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}
