package com.priretor.blk.models

/**
 * A post; img_url is the author's avatar and the three counters start at 1, 0 and 0.
 */
data class Feed(
    val id: Int? = null,
    val body: String? = null,
    val user_id: String? = null,
    val username: String? = null,
    val img_url: String? = null,
    val views: Int = 1,
    val ups: Int = 0,
    val downs: Int = 0,
    val created_at: String? = null
)
