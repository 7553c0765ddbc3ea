/*
 * Retrofit declaration of two user endpoints, each POSTing a User as the request body; create
 * builds the implementation from the shared Retrofit instance in NetworkHelper.
 */
package com.priretor.blk.login

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.User
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginServiceAPI {
    companion object {
        fun create(): LoginServiceAPI {
            return NetworkHelper.retrofitInstance.create(LoginServiceAPI::class.java)
        }
    }

    @POST("user/login")
    fun login(@Body user: User): Observable<BaseResponse<User>>

    @POST("user/updateuser")
    fun updateToken(@Body user: User): Observable<Any>
}
