/*
 * Shows a full-screen no-internet layout that the back button cannot close, and stores itself on
 * the App instance when created.
 */
package com.priretor.blk.main

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.priretor.blk.App
import com.priretor.blk.R

class NoInternetActivity : AppCompatActivity() {

    companion object {
        fun startActivity(context : Context) {
            val intent = Intent(context, NoInternetActivity::class.java)
            // The context may not be an Activity, so the activity is started in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)
        App.getInstance(this).noInternetActivity = this
    }

    override fun onBackPressed() {
        // do nothing
    }
}
