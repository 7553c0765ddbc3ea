/*
 * Opens the Profile tab of MainActivity for a freshly registered, logged-in user and checks the
 * notification switches, the language choice, changing the picture, and logging out. setUp waits
 * for txtLogout because the Profile fragment's views exist only after the tab swap runs on the
 * main looper. Robolectric does not run started activities, so the picture test drives the pick
 * and crop steps by hand and feeds each result back to main through receiveResult. tearDown sets
 * the default locale to Locale.US, so a locale changed in one test does not carry into the next.
 */
package com.priretor.blk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.login.LoginActivity
import com.priretor.blk.main.MainActivity
import com.priretor.blk.models.User
import com.priretor.instarep.helpers.SharedPreferencesHelper
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.Locale

/**
 * The Profile screen.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val app = TestSupport.app
    /**
     * Registered and stored as the current user in setUp. Its id names the uploaded picture file.
     */
    private lateinit var me: User
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.startServer()
        me = TestSupport.registerAndLogIn("Omar")
        main = TestSupport.launch(MainActivity::class.java)
        // Every test starts on the Profile tab.
        main.findViewById<View>(R.id.tabProfile).performClick()
        TestSupport.waitUntil { main.findViewById<View>(R.id.txtLogout) != null }
    }

    @After
    fun tearDown() = Locale.setDefault(Locale.US)

    @Test
    fun `profile shows the user and saves the notification switches and the language`() {
        assertEquals("Omar", main.findViewById<TextView>(R.id.txtUsername).text)
        // English is checked before any choice is made.
        assertTrue(main.findViewById<RadioButton>(R.id.radioButton_english).isChecked)

        main.findViewById<SwitchCompat>(R.id.switchNotification).performClick()
        // Each switch click must store its own key. Passing false as the default means a missing
        // key fails the check.
        assertTrue(SharedPreferencesHelper.getBoolean(Constants.SharedPrefsKeys.NOTIFICATION, app, false))
        // The switch's label changes to the "on" string as well.
        assertEquals(app.getString(R.string.on), main.findViewById<TextView>(R.id.switchNotification).text)
        main.findViewById<SwitchCompat>(R.id.switchNotificationRooms).performClick()
        assertTrue(SharedPreferencesHelper.getBoolean(Constants.SharedPrefsKeys.NOTIFICATION_ROOMS, app, false))

        // Choosing Arabic must save "ar" on the current user and finish main so that it restarts.
        main.findViewById<View>(R.id.radioButton_arabic).performClick()

        assertEquals("ar", Utilities.getCurrentUser()!!.language)
        assertTrue(main.isFinishing)
        // launchNext starts the intent that main issued before finishing. The restarted tab label
        // must match the feeds string read through an Arabic configuration, which shows the
        // resources now resolve in Arabic.
        val restarted: MainActivity = TestSupport.launchNext(main)
        val arabic = app.createConfigurationContext(Configuration().apply { setLocale(Locale("ar")) })
        assertEquals(arabic.getString(R.string.feeds), restarted.findViewById<TextView>(R.id.tabFeeds).text)
    }

    @Test
    fun `a new picture is picked, cropped, shown and uploaded`() {
        // A 300 by 200 red PNG in the cache directory serves as the picked image.
        val picked = File(app.cacheDir, "picked.png")
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, picked.outputStream())

        main.findViewById<View>(R.id.rlImage).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        // Tapping the image area must start a pick from the external images collection.
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        // Returns the file's Uri as the pick result, which must make main start the crop.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val crop = shadowOf(main).nextStartedActivityForResult
        // The result code is checked right after create, so the crop runs and sets its result
        // during onCreate.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        val result = shadowOf(cropper).resultIntent
        val croppedFile = File(result.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_RESULT")!!.path!!)
        val cropped = croppedFile.inputStream().use { BitmapFactory.decodeStream(it) }
        // The output is 400 by 400 from a 300 by 200 source, so the crop intent must fix the
        // output size.
        assertEquals(400, cropped.width)
        assertEquals(400, cropped.height)
        // Handing the crop result to main starts the upload.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, result)

        // The avatar name is "user_" plus the user id plus ".png"; for id 12 it is user_12.png. A
        // width of 400 on the served file shows the server holds the cropped image.
        val name = "user_${me.id}.png"
        TestSupport.waitUntil { Utilities.getCurrentUser()!!.avatar == name }
        val served = URL(Constants.General.PROFILE_IMAGE_PATH + name).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(400, served.width)
    }

    @Test
    fun `logging out asks, forgets the user and opens the login screen`() {
        main.findViewById<View>(R.id.txtLogout).performClick()
        // Logging out first asks with the logout_alert text.
        assertEquals(app.getString(R.string.logout_alert), TestSupport.dialogMessage())
        TestSupport.confirmDialog()

        // Confirming clears the stored user and opens LoginActivity.
        assertNull(Utilities.getCurrentUser())
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries. Together they start the login screen in a new, cleared task.
        val clearsTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(clearsTask, login.flags and clearsTask)
    }
}
