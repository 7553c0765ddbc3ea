package com.priretor.blk.helpers.network

import com.priretor.blk.helpers.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit instances: one for the app's backend, one for the push service's send endpoint.
 */
object NetworkHelper {

    /**
     * Built once, on first use; Kotlin's default lazy makes concurrent first calls share one
     * instance.
     */
    val retrofitInstance: Retrofit by lazy {
        build(Constants.General.API_BASE_URL, OkHttpClient())
    }

    /**
     * Every request carries the server key as its Authorization header.
     */
    val retrofitInstanceForFirebase: Retrofit by lazy {
        // header() replaces any Authorization the request already carries.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                    .header("Authorization", Constants.General.FIREBASE_TOKEN)
                    .build())
        }.build()
        build(Constants.General.PUSH_BASE_URL, client)
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/". Service methods may return
     * RxJava 2 types and Gson objects.
     */
    private fun build(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }
}
