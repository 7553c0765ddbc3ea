package com.priretor.blk.models

/**
 * A profile picture upload: the Base64 picture of one user, stored by the server under img_name.
 */
data class Image(
    val user_id: String,
    val image: String,
    var img_name: String = ""
)
