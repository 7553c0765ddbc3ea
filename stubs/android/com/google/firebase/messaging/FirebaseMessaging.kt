// Stand-in for Firebase Cloud Messaging's client (not served by the registries here): a device
// token and the topics this device is subscribed to, kept in memory. Nothing reaches a push server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * A new random token each process start; FCM issues a server-registered token.
     */
    private val deviceToken = "stand-in-" + UUID.randomUUID()

    /**
     * Topics this device is subscribed to, for the host to route topic pushes.
     */
    val subscribedTopics: MutableSet<String> = LinkedHashSet()

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribedTopics.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
