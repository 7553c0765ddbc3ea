/*
 * Declares the Retrofit calls that add a chat and list a user's chats, each an RxJava Observable
 * of BaseResponse; create() builds them from NetworkHelper's shared Retrofit instance.
 */
package com.priretor.blk.chats

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.Chat

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Project BLK.
 */


interface ChatsServiceAPI {

    @POST("chat/addchat")
    fun addChat(@Body chatRequest: Chat) : Observable<BaseResponse<Chat>>

    /**
     * The id goes out as the "id" query parameter; ChatsViewModel passes the current user's id.
     */
    @GET("chat/getuserchats")
    fun getChats(@Query("id") id: String) : Observable<BaseResponse<ArrayList<Chat>>>



    companion object {

        fun create(): ChatsServiceAPI {
            val retrofit = NetworkHelper.retrofitInstance

            return retrofit.create(ChatsServiceAPI::class.java)
        }
    }
}
