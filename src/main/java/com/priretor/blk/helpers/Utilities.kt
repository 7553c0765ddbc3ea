/*
 * Companion-object helpers for an Android app: keyboard and dialer actions, saving bitmaps as JPEG
 * files in app storage, building OkHttp multipart parts from file paths, device state checks, and
 * storing the signed-in user in preferences. getCurrentUser reads the USER_KEY entry that
 * setCurrentUser writes through ModelPreferencesManager. updateToken reads that user, writes the
 * changed copy back, then sends it to the server on an IO thread. Room topic helpers build FCM
 * topic names as "room" plus an id, and the chat helpers keep one last message per recipient under
 * "chat" plus the id.
 */
package com.priretor.blk.helpers

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.priretor.blk.login.LoginServiceAPI
import com.priretor.blk.models.User
import com.priretor.instarep.helpers.SharedPreferencesHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import io.reactivex.schedulers.Schedulers
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class Utilities {

    /**
     * Members sit in the companion object, so callers use Utilities.name without creating an
     * instance.
     */
    companion object {

        /**
         * Pattern for convertDateToString that yields the abbreviated month, a comma and the
         * four-digit year.
         */
        val YYYY_MMM = "MMM, yyyy"

        fun hideKeyboard(context: Activity) {
            val view = context.currentFocus
            // With no focused view the token is null
            val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        fun convertDateToString(date: Date, format: String): String {
            // Locale.ENGLISH keeps month names in English whatever the device language. A new
            // formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
            // is shared between threads.
            val dateFormat = SimpleDateFormat(format, Locale.ENGLISH)
            return dateFormat.format(date)
        }

        /**
         * Writes the bitmap as JPEG at quality 50 to filesDir/name.jpg, replacing any file of that
         * name. On failure the stack trace is printed and the File is still returned, so the
         * caller may get a missing or partial file.
         */
        fun persistImage(bitmap: Bitmap, name: String, context: Context): File {
            val filesDir = context.filesDir
            val imageFile = File(filesDir, "$name.jpg")

            try {
                FileOutputStream(imageFile).use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os)
                    os.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return imageFile
        }

        /**
         * Same as persistImage but at quality 70 and with a caller-chosen extension; the bytes are
         * JPEG whatever extension is passed.
         */
        fun persistImage70(bitmap: Bitmap, name: String, extension: String, context: Context): File {
            val filesDir = context.filesDir
            val imageFile = File(filesDir, "$name.$extension")

            try {
                FileOutputStream(imageFile).use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)
                    os.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return imageFile
        }

        fun getVideoBitmap(videoPath: String, context: Context): Bitmap? {
            // MICRO_KIND asks for the smallest thumbnail size; the platform returns null when no
            // frame can be read, hence the nullable result.
            return  ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        }

        fun getUniqueID(contentResolver: ContentResolver): String {
            // Returns the platform ANDROID_ID string as the identifier; nothing is generated or
            // cached here.
            return Settings.Secure.getString(contentResolver,
                    Settings.Secure.ANDROID_ID)
        }

        fun getCurrentUser(): User? {
            // With no saved user, getString gives null and Gson's fromJson returns null for null
            // input, so the method returns null.
            val json = ModelPreferencesManager.preferences.getString(Constants.SharedPrefsKeys.USER_KEY, null)
           return  GsonBuilder().create().fromJson(json, User::class.java)
        }

        fun setCurrentUser(user: User) {
            ModelPreferencesManager.put(user, Constants.SharedPrefsKeys.USER_KEY)
        }

        fun openDial(context: Context, phoneNumber: String?) {
            // A null number only shows a toast. Otherwise ACTION_DIAL opens the dialer with the
            // number filled in but does not place the call.
            if (phoneNumber != null) {
                val packageManager = context.packageManager
                val i = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
                // Checking for a handling activity first avoids ActivityNotFoundException on
                // devices without a dialer.
                if (i.resolveActivity(packageManager) != null) {
                    context.startActivity(i)
                } else {
                    Log.d("", "No Intent available to handle action")
                }
            } else {
                Toast.makeText(context, "phone not available", Toast.LENGTH_SHORT).show()
            }
        }

        fun isValidEmail(email: String?): Boolean {
            // A null email short-circuits to false before the matcher is built.
            return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun openGallery(activity: Activity?) {
            val pickPhoto = Intent(Intent.ACTION_PICK)
            pickPhoto.type = "image/*"
            // REQUEST_GALLERY is what the caller's onActivityResult must match; a null activity makes
            // this a no-op.
            activity?.startActivityForResult(pickPhoto, Constants.Permissions.REQUEST_GALLERY)
        }

        /**
         * Being an extension declared inside the companion, it is usable only where the
         * companion's scope is imported. Quality 90 JPEG, and Base64.DEFAULT inserts line breaks
         * in the output.
         */
        fun Bitmap.toBase64String(): String {
            val byteArrayOutputStream = java.io.ByteArrayOutputStream()
            compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
            val stream = byteArrayOutputStream.toByteArray()
            return android.util.Base64.encodeToString(stream, android.util.Base64.DEFAULT)
        }

        /**
         * Generate MultipartBody image
         */
        fun prepareFilePart(filePath: String): MultipartBody.Part? {
            // Returns null when no file exists at the path. The part goes under form field
            // "image", with a random UUID prefixed to the file name to keep upload names distinct.
            val file = File(filePath)
            val requestFile = if (file.exists()) file.asRequestBody("image/*".toMediaTypeOrNull()) else null
            return requestFile?.let { MultipartBody.Part.createFormData("image", UUID.randomUUID().toString()+file.name,
                    it) }
        }

        /**
         * Same as prepareFilePart except the form field is "photo".
         */
        fun prepareImagePart(filePath: String): MultipartBody.Part? {
            val file = File(filePath)
            val requestFile = if (file.exists()) file.asRequestBody("image/*".toMediaTypeOrNull()) else null
            return requestFile?.let { MultipartBody.Part.createFormData("photo", UUID.randomUUID().toString()+file.name,
                    it) }
        }

        /**
         * Bare body without a part wrapper, null when the file does not exist.
         */
        fun prepareImageRequestBody(filePath: String): RequestBody? {
            val file = File(filePath)

            return if (file.exists()) file.asRequestBody("image/*".toMediaTypeOrNull()) else null
        }

        /**
         * configuration before launching the image picker
         */
        fun launchImagePicker(context: Context, fragment: Fragment, imageUri: Uri) {
            // Forces a 1:1 crop and a 400x400 output; the result is delivered to the fragment's
            // onActivityResult.
            CropImage.activity(imageUri)
                    .setAspectRatio(1, 1)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .start(context, fragment)
        }

        /**
         * Generate request body to attach with multipart request
         */
        fun prepareRequestBody(name: String): RequestBody {
            // Wraps a plain string as a text/plain body for a text field sent alongside the image
            // parts.
            return name.toRequestBody("text/plain".toMediaTypeOrNull())
        }

        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null with no default network; isConnectedOrConnecting also
            // counts a connection still being set up.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

        fun isLocationEnabled(context: Context): Boolean {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Only the GPS provider is checked, so a device with just network location on returns
            // false.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return false
            }

            return true
        }

        fun isAppIsInBackground(context: Context): Boolean {
            // Starts as true and becomes false only when a foreground process lists this app's
            // package.
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The scan has no early exit; once a match sets the flag, later entries cannot set it
            // back.
            for (runningAppProcess in am.runningAppProcesses) {
                if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in runningAppProcess.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }

            return isInBackground
        }

        fun updateToken(token: String) {
            // Without a saved user nothing happens. The token is stored locally before the server
            // call, so the local copy changes even if the request fails, and the empty error
            // callback drops any failure.
            val user = getCurrentUser()
            if (user != null)
            {
                user.token = token
                ModelPreferencesManager.put(user, Constants.SharedPrefsKeys.USER_KEY)
                LoginServiceAPI.create().updateToken(user)
                        .subscribeOn(Schedulers.io())
                        .subscribe({}, {})
            }
        }

        fun changeLanguage(activity: Activity, languageCode: String)
        {
            // Sets the JVM default locale and the activity's configuration, then restarts it so
            // the new activity loads strings for that language.
            val loc = Locale(languageCode)
            Locale.setDefault(loc)
            val config = activity.resources.configuration
            config.setLocale(loc)
            activity.createConfigurationContext(config)
            restartActivity(activity)
        }

        private fun restartActivity(activity: Activity) {
            // The intent is read before finish so the same intent relaunches the activity in place
            // of the finished one.
            val intent = activity.intent
            activity.finish()
            activity.startActivity(intent)
        }

        fun showUserImage(avatar: String?, profileImg: CircleImageView?, context: Context){
            // Only a name containing "png" is loaded from the server's picture folder; any other non-empty
            // name is looked up as a drawable resource by that name. An empty or null avatar also
            // takes the drawable branch, where getIdentifier returns 0 for no match or no name.
            if (!TextUtils.isEmpty(avatar) &&( avatar == null || avatar.contains("png"))) {
                Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + avatar).into(profileImg)
            } else {
                profileImg?.setImageResource(context.resources.getIdentifier(avatar ?: "", "drawable", Constants.General.APP_ID));
            }
        }

        fun subscribe(roomId: String)
        {
            // For roomId "7" the topic is "room7"; unSubscribe builds the same name.
            FirebaseMessaging.getInstance().subscribeToTopic("room" + roomId)
        }

        fun unSubscribe(roomId: String)
        {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("room" + roomId)
        }

        fun unSubscribeFromAll() {
            // Only topics room1 through room10 are removed; rooms subscribed with any other id
            // stay subscribed.
            for (i in 1..10) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("room" + i)
            }
        }

        fun saveLastMessageToChat(recId: String, message: String, context: Context) {
            // One value per recipient, e.g. recId "42" uses key "chat42", so each save overwrites
            // the previous one.
            SharedPreferencesHelper.setString("chat" + recId, message, context)
        }

        fun getLastMessageForChat(recId: String, context: Context): String {
            // A missing entry yields the "" default, and the elvis turns any null into "" so the
            // result is never null.
            return SharedPreferencesHelper.getString("chat" + recId, context, "") ?: ""
        }
    }
}
