/*
 * Declares the Retrofit endpoints for chat. Adding and paging messages use create(), which is
 * built on the main Retrofit instance, while sendPush posts to fcm/send and must be called on the
 * instance from createFirebase().
 */
package com.priretor.blk.message

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.Message
import com.priretor.blk.models.PushContent
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MessageServiceAPI {
    @POST("message/addmessage")
    fun addMessage(@Body message: Message): Observable<BaseResponse<Any>>

    /**
     * fst and scnd carry the two user ids, and MessageViewModel passes the current user first and
     * the recipient second.
     */
    @GET("message/getusermessages")
    fun getUserMessages(@Query("fst") first: String, @Query("scnd") second: String , @Query("page") page : Int): Observable<BaseResponse<ArrayList<Message>>>


    companion object {

        fun create(): MessageServiceAPI {
            return NetworkHelper.retrofitInstance.create(MessageServiceAPI::class.java)
        }
        fun createFirebase(): MessageServiceAPI {
            return NetworkHelper.retrofitInstanceForFirebase.create(MessageServiceAPI::class.java)
        }
    }



    @POST("fcm/send")
    fun sendPush(@Body pushContent: PushContent): Observable<Any>
}
