/*
 * Opens the main screen directly when a saved user exists, and otherwise shows the login layout
 * with LoginFragment inside it. The fragment reports through ILoginInteraction: success starts the
 * main screen, and back falls through to the default back handling.
 */
package com.priretor.blk.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.priretor.blk.R
import com.priretor.blk.base.BaseActivity
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.main.MainActivity
import com.priretor.blk.models.User
import com.google.gson.GsonBuilder

class LoginActivity : BaseActivity(), ILoginInteraction {

    companion object {
        fun startActivity(activity: Activity) {
            Intent(activity, LoginActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK starts the login screen as the only activity in a fresh
                // task, so back cannot return to earlier screens; the calling activity is then
                // finished.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(this)
                activity.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored user under USER_KEY means a previous login succeeded, so the login screen is
        // skipped.
        val json = ModelPreferencesManager.preferences.getString(Constants.SharedPrefsKeys.USER_KEY, null)
        val gson = GsonBuilder().create()
        // Gson returns null for a null string, so a missing USER_KEY entry leads to the login
        // layout.
        val user = gson.fromJson<User?>(json, User::class.java)

        if (user != null) {
            navigateToHome()
        } else {
            setContentView(R.layout.activity_login)
        }

        replaceFragment(LoginFragment.newInstance(), R.id.frameLogin)
    }

    private fun navigateToHome() {
        MainActivity.startActivity(this)
    }

    override fun onLoggedInSuccess() {
        MainActivity.startActivity(this)
    }

    override fun onBackClicked() {
        super.onBackPressed()
    }
}
