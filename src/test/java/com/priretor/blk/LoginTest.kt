/*
 * Robolectric tests of LoginActivity's register and login forms against the test server. setUp
 * starts the server and opens a fresh login screen for each test. fill types the three fields and
 * taps the action; switchToLogin flips the form into login mode. The assertion helpers wait for
 * the next started activity or the latest toast, because the server's replies arrive
 * asynchronously.
 */
package com.priretor.blk

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.login.LoginActivity
import com.priretor.blk.login.LoginFragment
import com.priretor.blk.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * Registering and logging in, and the server's refusals.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app = TestSupport.app
    private lateinit var controller: ActivityController<LoginActivity>
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        TestSupport.startServer()
        // setup runs the activity through create, start and resume, so its views are ready to
        // fill.
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * The name field is filled in login mode as well; those tests pass an empty name.
     */
    private fun fill(name: String, mailPhone: String, password: String) {
        activity.findViewById<EditText>(R.id.edtName).setText(name)
        activity.findViewById<EditText>(R.id.edtEmailPhone).setText(mailPhone)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.findViewById<View>(R.id.txtRightAction).performClick()
    }

    private fun switchToLogin() {
        activity.findViewById<View>(R.id.checkLogin).performClick()
        assertEquals(app.getString(R.string.login), activity.findViewById<TextView>(R.id.txtHeader).text)
    }

    private fun assertMainScreenOpens(from: Activity) {
        // peek waits without consuming the intent, so the nextStartedActivity below takes that
        // same intent.
        TestSupport.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)
    }

    private fun latestToast(): String {
        // Waits until some toast has appeared, since server refusals arrive asynchronously.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun `registering saves the user with the chosen avatar and opens the main screen`() {
        // Picking the fourth avatar has to be stored as "v4".
        activity.findViewById<View>(R.id.imgAvatar4).performClick()
        // A random address keeps each run clear of users registered earlier on the same server.
        fill("Rana", "${UUID.randomUUID()}@mail.test", "secret")

        assertMainScreenOpens(activity)
        val user = Utilities.getCurrentUser()!!
        assertEquals("Rana", user.name)
        assertEquals("v4", user.avatar)
        // No gender is chosen in this flow, and the stored value is 0.
        assertEquals(0, user.gender)
        assertFalse(user.id.isNullOrEmpty())
        assertFalse(user.token.isNullOrEmpty())
    }

    @Test
    fun `registering with an empty field asks for all fields`() {
        // An empty email or phone is refused with a dialog.
        fill("Rana", "", "secret")

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.all_fields_required), message.text)
    }

    @Test
    fun `registering a known email is refused`() {
        // Registers through TestSupport directly, so only the second registration goes through the
        // form.
        val known = TestSupport.register("First")

        fill("Second", known.mail_phone!!, "other")

        assertEquals(app.getString(R.string.email_exists), latestToast())
    }

    @Test
    fun `logging in opens the main screen as that user`() {
        val known = TestSupport.register("Lina")
        switchToLogin()

        // Logging in with "secret" relies on TestSupport.register using that password.
        fill("", known.mail_phone!!, "secret")

        assertMainScreenOpens(activity)
        assertEquals(known.id, Utilities.getCurrentUser()!!.id)

        // The closed screen lets go of its view model.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frameLogin) as LoginFragment
        controller.pause().stop().destroy()
        assertFalse(fragment.viewModel.userPublish.hasObservers())
    }

    @Test
    fun `logging in with an unknown email is refused`() {
        switchToLogin()

        // A random address that no registered user has.
        fill("", "${UUID.randomUUID()}@mail.test", "secret")

        assertEquals(app.getString(R.string.no_user_with_email), latestToast())
    }
}
