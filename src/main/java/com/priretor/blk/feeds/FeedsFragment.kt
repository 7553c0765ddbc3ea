/*
 * Shows feed posts from an activity-scoped FeedsViewModel in a RecyclerView and lets the user
 * post, open images and message authors. View models are fetched in onCreate. onActivityCreated
 * then subscribes to list updates, fetches the first page only when the shared list is empty,
 * builds the adapter and starts loading an interstitial ad. The adapter is given
 * viewModel.listFeeds, and new posts are inserted at index 0 of that same list before notifying.
 * Scrolling to the bottom of the nested scroll view requests the next page, gated by the view
 * model's loadMore flag.
 */
package com.priretor.blk.feeds

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.App
import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.chats.ChatsViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ShowImageActivity
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.main.IMainInteraction
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.models.Chat
import com.priretor.blk.models.Feed
import com.priretor.instarep.helpers.setVisible
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_feeds.*

class FeedsFragment : BaseFragment(), IFeedsInteraction {


    // Vote callbacks from the adapter are accepted but do nothing here.
    override fun onFeedUp(feed: Feed) {
    }

    override fun onFeedDown(feed: Feed) {
    }


    companion object {
        fun newInstance(): FeedsFragment {
            return FeedsFragment()
        }
    }


    private var mInterstitialAd: InterstitialAd?  = null


    private lateinit var mainInteraction: IMainInteraction
    override fun getLayoutId() = R.layout.fragment_feeds


    lateinit var adapter: FeedsAdapter
    lateinit var viewModel: FeedsViewModel
    lateinit var chatsViewModel: ChatsViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping both view models to the activity keeps the feed list and paging state across
        // recreation of this fragment.
        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(FeedsViewModel::class.java)
        chatsViewModel = ViewModelProviders.of(lifecycleActivity!!).get(ChatsViewModel::class.java)
        subscribeOnError(viewModel)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mainInteraction is set only when the host implements IMainInteraction, and the new-chat
        // path in onMessageUser relies on it being set.
        if (context is IMainInteraction) {
            mainInteraction = context
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeOnUIUpdate()
        // Skips the network call when the activity-scoped list already holds feeds, for example
        // after returning to this fragment.
        if (viewModel.listFeeds.isEmpty()) {
            viewModel.getFeeds()
        }
        initFeedsAdapter()
        showAddStatus()
        initInterstitialAd()

    }


    private fun initInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // Loading is asynchronous, so mInterstitialAd stays null until onAdLoaded runs, and
        // posting before then shows no ad.
        InterstitialAd.load(
            requireContext(),
            getString(R.string.interstitial_ad),
            adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("ADD_ERROR", adError.message)
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d("ADD_SUCCESS", "Ad was loaded")
                mInterstitialAd = interstitialAd
            }
        })
    }


    private fun showAddStatus() {
        val text = Utilities.getCurrentUser()?.name + getString(R.string.what_on_your_mind)
        val avatar = Utilities.getCurrentUser()?.avatar!!
        txtAddFeed.text = text
        // Empty avatars and png file names are loaded from the server's picture folder; any other value is
        // treated as the name of a drawable bundled in the app.
        if (TextUtils.isEmpty(avatar) || avatar.contains("png")) {
            Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + avatar)
                .into(imgProfile)
        } else {
            imgProfile.setBackgroundResource(
                context!!.resources.getIdentifier(
                    avatar, "drawable", Constants.General.APP_ID
                )
            )
        }
    }


    private fun initFeedsAdapter() {
        adapter = FeedsAdapter(
            context = context,
            listFeeds = viewModel.listFeeds,
            interaction = this
        )
        refreshAdapter()
    }

    private fun refreshAdapter() {
        rvFeeds.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvFeeds.adapter = adapter
        // Disabling nested scrolling leaves scrolling to nsvFeeds, whose scroll listener drives
        // paging.
        rvFeeds.isNestedScrollingEnabled = false
        adapter.customNotifyDataSetChanged()
    }

    private fun observeOnUIUpdate() {
        // Each emission, and also an error, only redraws the adapter from the current list, and
        // the subscription is kept in disposables.
        disposables.add(viewModel
            .listFeedsObservable
            .subscribe({
                adapter.customNotifyDataSetChanged()
            }, {
                adapter.customNotifyDataSetChanged()
            }))
    }


    override fun onMessageUser(feed: Feed) {
        // A known chat opens at once. Otherwise, after the dialog is confirmed, App's currentChat
        // is set to a new Chat from the current user to the author, or to null if the user id is
        // null. The host is then asked to show an ad and start the conversation.
        if (chatsViewModel.isChatExists(feed.user_id!!)) {
            startChat(feed.user_id)
        } else {
            showDialog(getString(R.string.first_message_ad_reward) + feed.username) {
                App.getInstance(requireContext()).currentChat = Utilities.getCurrentUser()?.id?.let { id ->
                    Chat(
                        null, id,
                        feed.user_id, feed.username, feed.img_url, null
                    )
                }
                mainInteraction.showAdAndStartConversation(feed.user_id)
            }
        }
    }

    override fun startChat(userId: String?) {
        // The chat is registered with the view model before MessageActivity opens.
        chatsViewModel.addChat(userId!!, requireContext())
        lifecycleActivity?.let { MessageActivity.startActivity(it, userId) }
    }


    override fun refreshList() {
        super.refreshList()
        viewModel.refresh()
    }

    override fun noData(showNoData: Boolean) {
        // Safe calls let this run even when the views are absent.
        txtNoFeedsFound?.setVisible(showNoData)
        rvFeeds?.setVisible(!showNoData)
    }

    override fun onImageClicked(feed: Feed) {
        ShowImageActivity.startActivity(requireContext(), feed.img_url!!)
    }

    override fun setListeners() {
        super.setListeners()
        txtAddFeed.setOnClickListener { showAddFeedView() }
        nsvFeeds.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            viewScrolled(v, scrollY, oldScrollY)
        })
    }

    private fun showAddFeedView() {
        val dialog = Dialog(context!!)
        val rootView = View.inflate(context, R.layout.layout_add_feed, null)
        val edtFeed = rootView.findViewById<EditText>(R.id.edtAddFeed)
        rootView.findViewById<TextView>(R.id.txtAddFeed).setOnClickListener {
            // Only an empty string is rejected, so a whitespace-only post passes.
            if (TextUtils.isEmpty(edtFeed.text.toString())) {
                Toast.makeText(
                    context,
                    context!!.getString(R.string.cant_add_empty_post),
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                // The ad is shown only if a load has succeeded, and the post is sent either way.
                mInterstitialAd?.show(requireActivity())
                addFeedToCloud(edtFeed.text.toString())
                dialog.dismiss()
            }
        }
        dialog.setContentView(rootView)
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        setDialogWidth(dialog)
    }

    private fun addFeedToCloud(body: String) {
        val feed = Feed(
            null,
            body,
            Utilities.getCurrentUser()?.id,
            Utilities.getCurrentUser()?.name,
            Utilities.getCurrentUser()?.avatar,
            1,
            0,
            0
        )
        // The post is sent to the server and also placed at the top of the local list, so it
        // appears without a reload.
        viewModel.addFeed(feed)
        viewModel.listFeeds.add(0, feed)
        adapter.customNotifyDataSetChanged()

    }


    // Loads the next page once the scroll view reaches its bottom while scrolling down.
    private fun viewScrolled(v: NestedScrollView?, scrollY: Int, oldScrollY: Int) {
        // The bottom is reached when scrollY reaches the last child's height minus the viewport
        // height. For example, with content of 3000 and a viewport of 1200, that happens at
        // scrollY ≥ 1800, and only while scrolling down.
        v?.getChildAt(v.childCount - 1)?.let {
            if (scrollY >= it.measuredHeight - v.measuredHeight &&
                scrollY > oldScrollY
            ) {
                val layoutManager = rvFeeds?.layoutManager as LinearLayoutManager
                val pos = layoutManager.findFirstVisibleItemPosition()
                val totalItemCount: Int = layoutManager.itemCount
                // Because totalItemCount equals itemCount, this holds whenever pos ≥ 0. In
                // practice the gate is therefore loadMore plus a non-empty list. The flag is
                // cleared first so that repeated bottom scroll events don't issue duplicate
                // getFeeds calls.
                if (viewModel.loadMore && pos + totalItemCount >= layoutManager.itemCount) {
                    viewModel.loadMore = false
                    viewModel.getFeeds()
                }
            }
        }

    }
}
