/*
 * Callback, implemented by MessageRoomActivity, for a tap on a user's image with that user's id
 * and name.
 */
package com.priretor.blk.room_message

interface IMessageInteraction {
    fun onUserImageClicked(userId: String, name: String)
}
