package com.priretor.blk.models

/**
 * A conversation between two users; name and avatar are the other user's, as the chat list shows
 * them.
 */
data class Chat(
    val id: Int? = null,
    val sen_id: String? = null,
    val rec_id: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val created_at: String? = null
)
