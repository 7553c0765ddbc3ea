/*
 * Callback that reports a tap on a chat room, which may arrive as null.
 */
package com.priretor.blk.room_message

import com.priretor.blk.models.ChatRoom

interface IRoomInteraction {
    fun onRoomClicked(room: ChatRoom?)
}
