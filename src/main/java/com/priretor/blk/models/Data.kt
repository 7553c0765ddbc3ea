package com.priretor.blk.models

/**
 * The data block of a push: a private message carries rec_id, a room message carries room_id.
 */
data class Data(
    val message: String,
    val sen_id: String,
    val rec_id: String? = null,
    val room_id: String? = null,
    val avatar: String? = null,
    val name: String? = null
)
