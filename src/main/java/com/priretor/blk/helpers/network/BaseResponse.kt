/*
 * Wraps a server reply's status and payload; only the exact status "success" counts as success.
 */
package com.priretor.blk.helpers.network

open class BaseResponse<T> (
    val status: String,
    val result: T,
    val defaultFailMessage: String = "Something went wrong, please try again"
) {
    fun isSuccess(): Boolean {
        return status == "success"
    }
}
