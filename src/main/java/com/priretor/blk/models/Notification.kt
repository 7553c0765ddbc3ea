/*
 * Holds a notification's title and body text as immutable values.
 */
package com.priretor.blk.models

data class Notification(
        val body: String,
        val title: String
)
