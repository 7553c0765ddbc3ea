/*
 * Robolectric tests of start-up and connectivity. They cover the channel and network callback the
 * application sets up, the choice between login and main, the no-connection screen driven by
 * network callbacks, and the notices posted as the app moves between foreground and background.
 * Each test starts the test server through TestSupport first.
 */
package com.priretor.blk

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.PowerManager
import android.widget.TextView
import com.priretor.blk.login.LoginActivity
import com.priretor.blk.main.MainActivity
import com.priretor.blk.main.NoInternetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The start, the no-connection screen and the app's foreground notices.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = TestSupport.app
    /**
     * The shadow of the system ConnectivityManager: tests change the active network through it and
     * fire the callbacks it holds directly.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Before
    fun setUp() = TestSupport.startServer()

    @Test
    fun `start sets up the app and shows the login screen`() {
        // The application has already registered exactly one channel and one network callback
        // before any activity starts, so a duplicate registration would break these counts.
        assertEquals(1, app.getSystemService(NotificationManager::class.java).notificationChannels.size)
        assertEquals(1, connectivity.networkCallbacks.size)

        // With no stored user, the login screen stays open and shows the register form.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.register), activity.findViewById<TextView>(R.id.txtHeader).text)
    }

    @Test
    fun `a stored user goes straight to the main screen`() {
        // Stores a logged-in user, so LoginActivity forwards at once.
        TestSupport.registerAndLogIn("Stored")

        val activity = TestSupport.launch(LoginActivity::class.java)

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // LoginActivity finishes itself after forwarding.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a lost network opens the no-connection screen until the network is back`() {
        val network = ShadowNetwork.newInstance(1)
        // Losing one network while another is still connected is no lost connection.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertNull(shadowOf(app).nextStartedActivity)

        // With no active network info, the same onLost now counts as offline and starts
        // NoInternetActivity.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        val screen: NoInternetActivity = TestSupport.launch(shadowOf(app).nextStartedActivity)
        // The application keeps a reference to the open no-connection screen, which onAvailable
        // later uses to close it.
        assertSame(screen, app.noInternetActivity)

        // Back is swallowed, so the screen stays until the network returns.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)

        // onAvailable finishes the screen and clears the application's reference.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(screen.isFinishing)
        assertNull(app.noInternetActivity)
    }

    @Test
    fun `resuming while offline opens the no-connection screen`() {
        // Going offline before the activity is built means the resume check alone has to open the
        // no-connection screen.
        connectivity.setActiveNetworkInfo(null)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertEquals(NoInternetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the app posts foreground, background and screen-locked notices`() {
        // setup reaches resume and posts Foreground; stop posts Background; restart and resume
        // post Foreground again. Once the screen is made non-interactive, the next stop is
        // reported as Screen locked rather than Background.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.pause().stop()
        controller.restart().resume()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        controller.pause().stop()

        // Reads the text of every posted notification in the order they were posted.
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(listOf("App in Foreground", "App in Background", "App in Foreground", "Screen locked"), texts)
    }
}
