/*
 * Holds a user's profile; avatar, token and language can change after construction.
 */
package com.priretor.blk.models

data class User(
    val id: String?=null,
    var avatar: String?="",
    val created_at: String?=null,
    val mail_phone: String?="",
    val name: String?="",
    val password: String?="",
    var token: String?="",
    val gender: Int?=1,
    var language: String="en"
)
