/*
 * The application object registers itself for activity lifecycle callbacks and a connectivity
 * callback in onCreate, then keeps shared state that both use. A count of started activities,
 * together with the configuration-change flag, marks foreground and background transitions and
 * passes a label for each to showNotification. A stop while the screen is not interactive passes
 * "Screen locked" instead. The network callback finishes the NoInternetActivity held in
 * noInternetActivity when a network appears, and launches one when no network remains.
 */
package com.priretor.blk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.os.PowerManager

import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.main.NoInternetActivity
import com.priretor.blk.models.Chat

class App : Application(), Application.ActivityLifecycleCallbacks {
    var currentChat: Chat? = null

    companion object {
        fun getInstance(context: Context) = context.applicationContext as App
    }

    var noInternetActivity: NoInternetActivity? = null
    var isInteractive = false

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // Set before any activity stops; while it is null, isInteractive evaluates to false and
        // every stop takes the screen-locked branch.
        pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        createNotificationChannel(this)
        ModelPreferencesManager.with(this)
        startNetworkCallback()
    }

    private fun startNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()

        cm.registerNetworkCallback(builder.build(), object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                noInternetActivity?.finish()
                noInternetActivity = null
            }

            override fun onLost(network: Network) {
                // Another network may still be connected.
                if (!Utilities.isNetworkAvailable(this@App)) NoInternetActivity.startActivity(this@App)
            }
        })
    }

    var pm: PowerManager? = null

    private var activityReferences = 0
    private var isActivityChangingConfigurations = false

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: the first activity starts, the count goes from 0 to 1 and the foreground label
        // is sent; after a rotation the flag is still true, so the 0 to 1 step on restart sends
        // nothing.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            showNotification(this, "App in Foreground")
        }
    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {
        isInteractive = pm?.isInteractive == true
        isActivityChangingConfigurations = activity.isChangingConfigurations
        if (!isInteractive) {
            showNotification(this, "Screen locked")
            // The count is lowered here without the zero check, so no background label follows a
            // locked-screen stop.
            activityReferences--
        } else if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            showNotification(this, "App in Background")
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

}
