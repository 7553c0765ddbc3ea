// Stand-in for Firebase Cloud Messaging's received push (not served here): its data map.
package com.google.firebase.messaging

/**
 * Built from a map here; the real class wraps a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
