/*
 * Feeds hand-built RemoteMessages to PushMessagingService and records what it broadcasts locally
 * and which notifications it posts. setUp registers a local receiver for the private and room
 * actions. The receiver appends each action and MESSAGE extra to received, so the number and order
 * of broadcasts can be asserted. The payload keys decide the route: a push with rec_id is a
 * private message, and one with room_id is a room message. inBackground sets the importance that
 * ActivityManager reports for the app's package, which is how the tests switch between the
 * foreground and background cases.
 */
package com.priretor.blk

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.PushMessagingService
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.Message
import com.priretor.blk.models.RoomMessage
import com.priretor.blk.models.User
import com.priretor.blk.users.UsersServiceAPI
import com.priretor.instarep.helpers.SharedPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The push service's routing, skip and notification rules, and a new token.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val app = TestSupport.app
    private lateinit var me: User
    /**
     * Filled by the receiver on the main looper, in arrival order. Each test instance starts with
     * an empty list.
     */
    private val received = mutableListOf<Pair<String, Parcelable>>()

    @Before
    fun setUp() {
        TestSupport.startServer()
        me = TestSupport.registerAndLogIn("Omar")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Both !! throw inside the receiver if a broadcast has no action or no MESSAGE
                // extra.
                received += intent.action!! to intent.getParcelableExtra<Parcelable>(Constants.Bundle.MESSAGE)!!
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            addAction(Constants.Notification.PUSH_NOTIFICATION_MESSAGE)
            addAction(Constants.Notification.PUSH_NOTIFICATION_ROOM_MESSAGE)
        })
    }

    /** Hands the push to the service; local broadcasts arrive through the main looper. */
    private fun receivePush(vararg data: Pair<String, String>) {
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))
        // Idles the main looper once for 20 ms, so queued local broadcasts are delivered before
        // the test checks received.
        TestSupport.waitUntil { true }
    }

    private fun inBackground(background: Boolean) {
        val process = ActivityManager.RunningAppProcessInfo().apply {
            pkgList = arrayOf(app.packageName)
            // CACHED importance counts as background, FOREGROUND as the app in use.
            importance = if (background) ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                         else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
        // Replaces the process list that the ActivityManager shadow returns.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /**
     * Only notifications whose text starts with the sender's name "Hadi" count, and the format is
     * name, colon, message, as in "Hadi: hi". The !! throws on a notification without text.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TEXT) }
        .filter { it!!.startsWith("Hadi") }

    @Test
    fun `private and room pushes reach the matching screen and the sender's own push is skipped`() {
        // In the foreground both pushes from sender 41 are broadcast and none becomes a
        // notification.
        inBackground(false)
        receivePush("message" to "hi", "sen_id" to "41", "rec_id" to me.id!!, "name" to "Hadi")
        receivePush("message" to "hi room", "sen_id" to "41", "room_id" to "3", "name" to "Hadi", "avatar" to "v2")
        // sen_id equals the logged-in user's id, so this push is skipped and received ends with
        // two entries.
        receivePush("message" to "mine", "sen_id" to me.id!!, "room_id" to "3", "name" to "Omar")

        assertEquals(2, received.size)
        val (action, message) = received[0]
        assertEquals(Constants.Notification.PUSH_NOTIFICATION_MESSAGE, action)
        // A private push becomes a Message holding only message, sen_id and rec_id; the name is
        // not part of it.
        assertEquals(Message(message = "hi", sen_id = "41", rec_id = me.id!!), message)
        val (roomAction, roomMessage) = received[1]
        assertEquals(Constants.Notification.PUSH_NOTIFICATION_ROOM_MESSAGE, roomAction)
        roomMessage as RoomMessage
        // A room push keeps all five fields, the avatar included.
        assertEquals(listOf("hi room", "41", "3", "Hadi", "v2"),
            listOf(roomMessage.message, roomMessage.sen_id, roomMessage.room_id, roomMessage.name, roomMessage.avatar))
        assertTrue(notificationTexts().isEmpty())
    }

    @Test
    fun `in the background a push becomes a notification only when its switch is on`() {
        inBackground(true)
        // Only the private switch is turned on, not the rooms one. So only the private push is
        // notified, but both pushes are still broadcast.
        SharedPreferencesHelper.setBoolean(Constants.SharedPrefsKeys.NOTIFICATION, true, app)

        receivePush("message" to "hi", "sen_id" to "41", "rec_id" to me.id!!, "name" to "Hadi")
        receivePush("message" to "hi room", "sen_id" to "41", "room_id" to "3", "name" to "Hadi")

        assertEquals(listOf("Hadi: hi"), notificationTexts())
        assertEquals(2, received.size)
    }

    @Test
    fun `a new token is stored with the user and sent to the server`() {
        // The new token must be on the current user as soon as onNewToken returns. The server copy
        // is updated asynchronously, so it is polled.
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("token-2")

        assertEquals("token-2", Utilities.getCurrentUser()!!.token)
        TestSupport.waitUntil { UsersServiceAPI.create().getUserInfo(me.id!!).blockingFirst().result.token == "token-2" }
    }
}
