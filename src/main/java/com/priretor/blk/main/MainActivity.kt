/*
 * Hosts the bottom-bar navigation and serves as IMainInteraction for its fragments. onCreate wires
 * each bottom-bar child to selectBottomViewItem, starts loading an interstitial ad and opens the
 * Feeds tab. selectBottomViewItem keeps currentFragment and selectedItemId in step, so a repeated
 * tap can refresh the visible list. showAdAndStartConversation shows the ad if one has loaded and
 * hands the chat start to the current fragment. logout clears the stored user and returns to
 * login.
 */
package com.priretor.blk.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.priretor.blk.R
import com.priretor.blk.base.BaseActivity
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.chats.ChatsFragment
import com.priretor.blk.feeds.FeedsFragment
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.login.LoginActivity
import com.priretor.blk.profile.ProfileFragment
import com.priretor.blk.room_message.RoomsFragment
import com.priretor.blk.users.UsersFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The main screen: a bottom bar switching between the Feeds, Chats, Rooms, Users and Profile
 * fragments.
 */
class MainActivity : BaseActivity(), IMainInteraction {

    companion object {
        fun startActivity(activity: Activity) {
            Intent(activity, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK empties the existing task before MainActivity
                // starts, so back from the main screen does not return to the screen that opened
                // it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(this)
                activity.finish()
            }
        }
    }

    // Null until the load callback delivers an ad, and null again after a failed load.
    private var mInterstitialAd: InterstitialAd? = null
    private var currentFragment: BaseFragment? = null
    // 0 matches no resource id, so the first selectBottomViewItem call always builds a fragment.
    private var selectedItemId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Every child of bottomBar counts as a tab, and its view id is the value
        // selectBottomViewItem switches on.
        for (i in 0 until bottomBar.childCount) {
            bottomBar.getChildAt(i).setOnClickListener { selectBottomViewItem(it.id) }
        }
        initInterstitialAd()
        selectBottomViewItem(R.id.tabFeeds)
    }

    private fun initInterstitialAd() {
        InterstitialAd.load(this, getString(R.string.interstitial_ad), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("ADD_ERROR", adError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
    }

    /**
     * Shows the tab's fragment; the tab already shown refreshes its list instead.
     */
    override fun selectBottomViewItem(id: Int) {
        // A second tap on the open tab keeps the fragment and only asks it to reload its list.
        if (id == selectedItemId) {
            currentFragment?.refreshList()
            return
        }
        // Any id not listed, tabFeeds included, falls through to FeedsFragment.
        val fragment = when (id) {
            R.id.tabChats -> ChatsFragment.newInstance()
            R.id.tabRooms -> RoomsFragment.newInstance()
            R.id.tabUsers -> UsersFragment.newInstance()
            R.id.tabProfile -> ProfileFragment.newInstance()
            else -> FeedsFragment.newInstance()
        }
        selectedItemId = id
        currentFragment = fragment
        // Only the tapped child ends up selected, so exactly one tab is highlighted.
        for (i in 0 until bottomBar.childCount) {
            bottomBar.getChildAt(i).isSelected = bottomBar.getChildAt(i).id == id
        }
        replaceFragment(fragment, R.id.frameMain)
    }

    override fun logout() {
        // Storing null writes the JSON "null", which reads back as no user, so the next start
        // stays on login.
        ModelPreferencesManager.put(null, Constants.SharedPrefsKeys.USER_KEY)
        LoginActivity.startActivity(this)
    }

    override fun onBackClicked() {
        onBackPressed()
    }

    override fun showAdAndStartConversation(userId: String) {
        // With no loaded ad nothing is shown, and the chat starts either way without waiting for
        // the ad to close.
        mInterstitialAd?.show(this)
        currentFragment?.startChat(userId)
    }
}
