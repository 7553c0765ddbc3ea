/*
 * Shows one chat room's messages in a RecyclerView, backed by a MessageRoomViewModel that holds
 * the room, the message list and the paging state. The activity subscribes to two view model
 * observables: list updates either redraw the whole list or put an older page at the top, and
 * own-message updates add one row at the bottom. Older pages are requested when the user scrolls
 * to the top, gated by the view model's loadMore flag. Room pushes arrive as local broadcasts: the
 * receiver is built in onCreate, registered together with a topic subscription on the first
 * onResume, and removed in onDestroy. Sending goes through the view model, and tapping a user's
 * image offers to open a direct chat.
 */
package com.priretor.blk.room_message

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.blk.R
import com.priretor.blk.base.BaseActivity
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.models.ChatRoom
import com.priretor.blk.models.RoomMessage
import com.priretor.instarep.helpers.setVisible
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

import kotlinx.android.synthetic.main.activity_message.*

class MessageRoomActivity : BaseActivity(), IMessageInteraction {

    // Built by defineBroadCast during onCreate, so it exists before onResume registers it;
    // onDestroy unregisters it.
    private var pushMessageReceiver: BroadcastReceiver? = null
    lateinit var viewModel: MessageRoomViewModel
    lateinit var adapter: MessageRoomAdapter
    // Limits the receiver and the topic subscription to one registration per activity instance,
    // even though onResume runs again after every pause.
    var isRegistered = false

    companion object {
        /**
         * The room travels as a Parcelable extra under Constants.Bundle.ROOM, the same key
         * onCreate reads back.
         */
        fun startActivity(activity: Activity, chatRoom: ChatRoom) {
            val intent = Intent(activity, MessageRoomActivity::class.java)
            intent.putExtra(Constants.Bundle.ROOM, chatRoom)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        // The view model outlives configuration changes, so after a rotation it can still hold the
        // messages fetched before.
        viewModel = ViewModelProviders.of(this).get(MessageRoomViewModel::class.java)
        viewModel.chatRoom = intent.getParcelableExtra(Constants.Bundle.ROOM)
        this.initAds()
        this.initLoader()
        this.subscribeOnError(viewModel)
        viewModel.currentUser = Utilities.getCurrentUser()
        this.defineBroadCast()
        // The list observers are subscribed before the first fetch is started below.
        this.observeOnUIUpdate()
        // Fetches only when the retained view model holds no messages, so a recreated activity
        // reuses its existing list.
        if (viewModel.listMessage.isEmpty()) {
            viewModel.getMessages()
        }
        this.initMessagesAdapter()
        this.setListener()
        this.showRoomInfo()
    }

    private fun initAds() {
        MobileAds.initialize(this)
        val adRequest = AdRequest.Builder().build()
        adBannerView.loadAd(adRequest)
    }

    private fun setListener() {
        btnSend.setOnClickListener { sendMessage() }
    }

    private fun initMessagesAdapter() {
        adapter = MessageRoomAdapter(this, viewModel.listMessage, this)
        this.refreshAdapter()
    }

    private fun refreshAdapter() {
        rvMessages.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvMessages.adapter = adapter
        rvMessages.setNestedScrollingEnabled(false)
        this.notifyAdapter()
    }

    private fun observeOnUIUpdate() {
        disposables.add(viewModel.listMessageObservable.subscribe(
            {
                // A page value of 2 is treated as the first load and redraws the whole list; any
                // other value is an older page inserted at the top. Errors also fall back to a
                // full redraw.
                if (viewModel.page == 2) {
                    this.notifyAdapter()
                } else {
                    this.notifyLoadMore()
                }
            },
            { throwable ->
                this.notifyAdapter()
            }
        ))
        disposables.add(viewModel.ownMessageObservable.subscribe(
            {
                this.notifyLastItem()
            },
            { throwable ->
                this.notifyLastItem()
            }
        ))
    }

    private fun notifyLoadMore() {
        this.showMessageLoading(false)
        // The new page occupies indices 0 to currentSize-1. With currentSize 20, rows 0 to 19 are
        // inserted and the list scrolls to row 19, just above the messages that were already
        // shown.
        adapter.notifyItemRangeInserted(0, viewModel.currentSize);
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.currentSize -1);
        }
    }

    private fun notifyAdapter() {
        adapter.notifyDataSetChanged()
        // Scrolling is posted so that it runs after the adapter change has been laid out.
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.listMessage.size - 1);
        }
        // The scroll listener is attached one second later, after the jump to the newest message.
        Handler(Looper.getMainLooper()).postDelayed({
            this.addMessageListener()
        }, 1000)
    }

    private fun notifyLastItem() {
        // Expects the new message to be the last element of listMessage.
        adapter.notifyItemInserted(viewModel.listMessage.size - 1)
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.listMessage.size - 1);
        }
    }

    private fun showRoomInfo() {
        // Falls back to an empty name and the app logo when the room or these fields are null.
        txtUsername.text = viewModel.chatRoom?.name ?: ""

        imgProfile.setImageResource(
            viewModel.chatRoom?.imgSrcId ?: R.drawable.app_logo
        )
    }

    private fun sendMessage() {
        val message = edtSend.text.toString()
        if (message.isNotEmpty()) {
            viewModel.sendMessage(message)
        } else {
            this.showDialog(getString(R.string.you_cant_send_empty_message))
        }
        // The input field is cleared whether or not the message was sent.
        edtSend.setText("")
    }

    private fun defineBroadCast() {
        pushMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Only room-message pushes are handled; broadcasts with any other action are
                // ignored.
                if (intent.action.equals(Constants.Notification.PUSH_NOTIFICATION_ROOM_MESSAGE)) {
                    handlePushNotification(intent)
                }
            }
        }
    }

    private fun handlePushNotification(intent: Intent) {
        // Throws if a broadcast arrives without a MESSAGE extra.
        val message = intent.getParcelableExtra<RoomMessage>(Constants.Bundle.MESSAGE)!!
        viewModel.addOwnMessage(message)
    }

    override fun onResume() {
        super.onResume()
        if (!isRegistered) {
            isRegistered = true
            // Throws if the activity was started without a room, because the id is forced
            // non-null.
            Utilities.subscribe(viewModel.chatRoom?.id!!)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                pushMessageReceiver!!,
                IntentFilter(Constants.Notification.PUSH_NOTIFICATION_ROOM_MESSAGE)
            )
        }
    }

    private fun addMessageListener() {
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                viewScrolled(recyclerView)
            }
        })
    }

    // Loads older messages once the list is scrolled to its top
    private fun viewScrolled(v: RecyclerView) {
        // canScrollVertically(-1) returns false once the list is at its top.
        if (!v.canScrollVertically(-1)) {
            val layout = rvMessages.getLayoutManager() as LinearLayoutManager
            // With an empty list, itemCount is 0 and findFirstVisibleItemPosition returns -1, so
            // the sum is -1 and nothing loads. Clearing loadMore stops further scrolls at the top
            // from starting another request until the flag is true again.
            if (viewModel.loadMore && (layout.itemCount + layout.findFirstVisibleItemPosition()) >= 0) {
                viewModel.loadMore = false
                this.showMessageLoading(true)
                viewModel.getMessages()
            }
        }
    }

    private fun showMessageLoading(show: Boolean) {
        progressMessage.setVisible(show)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors onResume: drops the room topic subscription and the receiver registration.
        Utilities.unSubscribe(viewModel.chatRoom?.id!!)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver!!)
    }

    override fun onUserImageClicked(userId: String, name: String) {
        // The user's name is appended to the prompt, and confirming opens a direct chat with
        // userId.
        this.showDialog(getString(R.string.start_chat_ask) + name + "?") {
            this.startMessaging(userId)
        }
    }

    private fun startMessaging(userId: String) {
        MessageActivity.startActivity(this, userId)
    }
}
