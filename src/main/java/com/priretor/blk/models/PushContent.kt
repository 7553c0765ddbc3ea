/*
 * Pairs a target string `to` with a Data payload for a push.
 */
package com.priretor.blk.models

data class PushContent(
    val to: String,
    val data: Data
)
