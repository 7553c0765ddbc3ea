package com.priretor.blk.users

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.Image
import com.priretor.blk.models.User
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * API class that communicates with the webservice for user data.
 * API request type is defined by each method using Retrofit annotation.
 */
interface UsersServiceAPI {

    /**
     * Builds a new Retrofit service from the shared NetworkHelper instance on every call, so
     * callers need not cache it.
     */
    companion object {
        fun create() : UsersServiceAPI = NetworkHelper.retrofitInstance.create(UsersServiceAPI::class.java)
    }

    /**
     * Page is passed through unchanged; the view model keeps the counter and advances it after
     * each successful load.
     */
    @GET("user/getlatestusers")
    fun getLatestUsers(@Query("page") page : Int) : Observable<BaseResponse<ArrayList<User>>>

    @GET("user/getuser")
    fun getUserInfo(@Query("id") id : String) : Observable<BaseResponse<User>>

    @POST("upload/uploadimg")
    fun uploadImage(@Body img : Image) : Observable<Any>
}
