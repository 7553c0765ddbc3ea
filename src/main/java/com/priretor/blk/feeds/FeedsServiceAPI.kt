/*
 * Retrofit interface for the feed endpoints: a paged GET returns Feeds wrapped in BaseResponse,
 * and a POST sends one Feed as the request body. create() builds it from NetworkHelper's shared
 * Retrofit instance.
 */
package com.priretor.blk.feeds

import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.helpers.network.NetworkHelper
import com.priretor.blk.models.Feed
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FeedsServiceAPI {

    @GET("feeds/getfeeds")
    fun getFeeds(@Query("page") page: Int): Observable<BaseResponse<ArrayList<Feed>>>


    @POST("feeds/addfeed")
    fun addFeed(@Body feed: Feed): Observable<BaseResponse<Any>>

    companion object {
        /**
         * This method creates an instance of FeedsServiceAPI.
         */
        fun create(): FeedsServiceAPI {
            return NetworkHelper.retrofitInstance.create(FeedsServiceAPI::class.java)

        }
    }
}
