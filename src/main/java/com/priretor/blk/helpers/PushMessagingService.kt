package com.priretor.blk.helpers

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.priretor.blk.models.Message
import com.priretor.blk.models.RoomMessage
import com.priretor.blk.showNotification
import com.priretor.instarep.helpers.SharedPreferencesHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Turns a received push into a Message or RoomMessage broadcast locally to the open chat or room,
 * and into a notification while the app is in the background.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // A push without a message or a sender is dropped.
        val message = data["message"] ?: return
        val senId = data["sen_id"] ?: return
        // A room's topic reaches its sender too; the sender already shows the message.
        if (senId == Utilities.getCurrentUser()?.id) return

        // A non-empty room_id makes it a room message; an absent or empty one makes it a private
        // message.
        val roomId = data["room_id"]
        val intent: Intent
        val notificationKey: String
        if (!roomId.isNullOrEmpty()) {
            intent = Intent(Constants.Notification.PUSH_NOTIFICATION_ROOM_MESSAGE).putExtra(Constants.Bundle.MESSAGE,
                    RoomMessage(message = message, sen_id = senId, room_id = roomId, name = data["name"], avatar = data["avatar"]))
            notificationKey = Constants.SharedPrefsKeys.NOTIFICATION_ROOMS
        } else {
            intent = Intent(Constants.Notification.PUSH_NOTIFICATION_MESSAGE).putExtra(Constants.Bundle.MESSAGE,
                    Message(message = message, sen_id = senId, rec_id = data["rec_id"] ?: ""))
            notificationKey = Constants.SharedPrefsKeys.NOTIFICATION
        }
        // Sent every time; only receivers registered in this process get it, and nothing happens
        // if no screen is listening.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        // A notification only while in the background, and only if the setting for this kind of
        // message is on; it is off when never set.
        if (Utilities.isAppIsInBackground(this) && SharedPreferencesHelper.getBoolean(notificationKey, this, false)) {
            // E.g. "Hadi: hello"; without a name the app name comes first.
            showNotification(this, "${data["name"] ?: Constants.General.APP_NAME}: $message")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The new token is passed on so that pushes keep reaching this device.
        Utilities.updateToken(token)
    }
}
