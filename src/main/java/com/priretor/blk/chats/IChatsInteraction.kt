package com.priretor.blk.chats

import com.priretor.blk.models.Chat

/**
 * Project BLK.
 */
interface IChatsInteraction {

    /*
     * Chat Clicked
     */
    fun onChatClicked(chat: Chat)

    /*
     * No data for the chats... handler..
     */
    fun noData(showNoData: Boolean)
}
