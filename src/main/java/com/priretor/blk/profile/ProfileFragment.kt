/*
 * Profile screen that shows the stored user's avatar, name, language and two notification
 * switches, and saves each change as it happens. Changing the avatar takes several steps: a
 * gallery pick with request code 200, then a storage-permission request if one is needed, then a
 * crop through CropImage. The cropped image is then shown and uploaded as base64 through the
 * activity-scoped UsersViewModel. mCropImageUri carries the chosen URI between these callbacks.
 */
package com.priretor.blk.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.helpers.Utilities.Companion.toBase64String
import com.priretor.blk.login.LoginActivity
import com.priretor.blk.models.Image
import com.priretor.blk.users.UsersViewModel
import com.priretor.instarep.helpers.SharedPreferencesHelper
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : BaseFragment() {
    lateinit var viewModel: UsersViewModel



    // Holds the gallery URI after a pick and the cropped URI after a crop. The permission callback
    // only continues while this is non-null.
    var mCropImageUri: Uri? = null

    companion object {

        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the hosting activity lets fragments of the same activity share this view
        // model. The !! throws if the fragment is not attached.
        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(UsersViewModel::class.java)
        subscribeOnError(viewModel)


    }



    override fun getLayoutId(): Int {
        return R.layout.fragment_profile
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showUserInfo()
        // Listeners are attached after showUserInfo has set the saved switch states. This keeps
        // the initial isChecked calls from writing the preferences back.
        setListeners()
    }



    private fun showUserInfo() {
        val user = Utilities.getCurrentUser()
        Utilities.showUserImage(user?.avatar,imgProfile, requireContext())
        txtUsername.text = user?.name ?: ""


        // Any language other than AR or EN leaves the radio group unchecked.
        if ( user?.language == Constants.General.AR) {
            radioGroupLanguage.check(R.id.radioButton_arabic)
        } else if ( user?.language == Constants.General.EN) {
            radioGroupLanguage.check(R.id.radioButton_english)
        }

        // The listener is registered after the saved language is checked, so restoring it does not
        // trigger changeLanguage. Any checked id other than the Arabic button maps to EN.
        radioGroupLanguage.setOnCheckedChangeListener { group, checkedId ->

            val language: String = if (checkedId == R.id.radioButton_arabic) Constants.General.AR else Constants.General.EN
            val user = Utilities.getCurrentUser()
            user?.language = language
            // Throws if no current user is stored. Otherwise the updated language is saved before
            // the activity is switched to it.
            Utilities.setCurrentUser(user!!)

            Utilities.changeLanguage(lifecycleActivity!!, language)

        }

        // Both switches default to off when nothing has been saved under their keys.
        val isNotificationsOn = SharedPreferencesHelper.getBoolean(Constants.SharedPrefsKeys.NOTIFICATION, requireContext(), false)
        switchNotification.isChecked = isNotificationsOn

        val isNotificationsRoomOn = SharedPreferencesHelper.getBoolean(Constants.SharedPrefsKeys.NOTIFICATION_ROOMS, requireContext(), false)
        switchNotificationRooms.isChecked = isNotificationsRoomOn

    }

    override fun setListeners() {
        super.setListeners()
        rlImage.setOnClickListener {
            changeImage()
        }

        switchNotification.setOnCheckedChangeListener { buttonView, isChecked ->
            SharedPreferencesHelper.setBoolean(Constants.SharedPrefsKeys.NOTIFICATION, isChecked, requireContext())
            // The label changes only on user toggles. The text is not set when the saved state is
            // restored.
            switchNotification.text = if (isChecked) getString(R.string.on) else getString(R.string.off)
        }

        switchNotificationRooms.setOnCheckedChangeListener { buttonView, isChecked ->
            SharedPreferencesHelper.setBoolean(Constants.SharedPrefsKeys.NOTIFICATION_ROOMS, isChecked, requireContext())
            switchNotificationRooms.text = if (isChecked) getString(R.string.on) else getString(R.string.off)
        }

        txtLogout.setOnClickListener{
            // Logout runs only after the user confirms the alert.
            showDialog(getString(R.string.logout_alert)) {
                logoutSuccess()
            }
        }


    }



    private fun changeImage() {
        // The 200 here must match the check in onActivityResult.
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 200);
    }

    fun logoutSuccess() {
        // Storing null under USER_KEY clears the saved user, so getCurrentUser no longer finds one
        // after logout.
        ModelPreferencesManager.put(null, Constants.SharedPrefsKeys.USER_KEY)
        LoginActivity.startActivity(lifecycleActivity!!)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            val imageUri = CropImage.getPickImageResultUri(requireContext(), data)

            mCropImageUri = imageUri


            // Some picked URIs need read access first. In that case the flow continues in
            // onRequestPermissionsResult instead of launching the cropper here.
            if (CropImage.isReadExternalStoragePermissionsRequired(requireContext(), imageUri)) {


                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                Utilities.launchImagePicker(requireContext(), this, imageUri)
            }
        } else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data);
            mCropImageUri = result.uri
            showImage()
        }
    }


    private fun showImage() {
        imgProfile.setImageURI(mCropImageUri)
        // The encode is posted so it runs after the current UI work, reading the drawable that
        // setImageURI just installed. The cast assumes that drawable is a BitmapDrawable.
        imgProfile.post(Runnable {
            val context = requireContext()
            // Throws if there is no current user or it has no id.
            val userId = Utilities.getCurrentUser()?.id!!
            val base64Image = (imgProfile.drawable as BitmapDrawable).bitmap.toBase64String()
            viewModel.uploadImage(context, Image(userId, base64Image))
        })
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults array counts as a denial. After a grant the gallery pick
            // starts again rather than reusing the stored URI.
            if (mCropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                changeImage()
            } else {
                Toast.makeText(requireContext(),"Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show()
            }
        }
    }



}
