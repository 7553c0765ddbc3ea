/*
 * Retrofit service for room messages. It has two endpoints on the app's main Retrofit instance and
 * one push endpoint meant for the Firebase-configured instance. Callers choose the instance
 * through create or createFirebase, and each call builds a new proxy. Every method returns an
 * RxJava Observable that does nothing until it is subscribed.
 */
package com.priretor.blk.room_message

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.PushContent
import com.priretor.blk.models.RoomMessage
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MessageRoomServiceAPI {


    @POST("roommessage/addmessage")
    fun addMessage(@Body message: RoomMessage): Observable<BaseResponse<Any>>

    @GET("roommessage/getroommessages")
    fun getRoomMessages(@Query("id") roomId: String, @Query("page") page: Int): Observable<BaseResponse<ArrayList<RoomMessage>>>

    @POST("fcm/send")
    fun sendPush(@Body pushContent: PushContent): Observable<Any>

    companion object {
        fun create(): MessageRoomServiceAPI {
            return NetworkHelper.retrofitInstance
                .create(MessageRoomServiceAPI::class.java)
        }

        // sendPush is meant to be called through this instance; through create() it would post
        // fcm/send to the main base URL.
        fun createFirebase(): MessageRoomServiceAPI {
            return NetworkHelper.retrofitInstanceForFirebase
                .create(MessageRoomServiceAPI::class.java)
        }
    }
}
