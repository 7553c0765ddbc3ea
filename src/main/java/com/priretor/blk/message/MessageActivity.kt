/*
 * Shows a chat with one other user, whose id comes from the launching intent. A MessageViewModel
 * loads that user's profile and pages of messages, and the activity subscribes to the view model's
 * Rx observables, turning each emission into an adapter notification and a scroll. Older pages
 * load when the list reaches its top. Sent messages and messages arriving as local broadcasts both
 * go through the view model.
 */
package com.priretor.blk.message

import android.annotation.SuppressLint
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
import com.priretor.blk.models.Message
import com.priretor.instarep.helpers.setVisible
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity(),IMessageInteraction {

    lateinit var viewModel: MessageViewModel
    lateinit var adapter : MessageAdapter
    // Keeps onResume from registering the receiver twice; it is never reset, so the receiver stays
    // registered until onDestroy.
    var isRegistered : Boolean = false
    var pushMessageReceiver: BroadcastReceiver? = null

    companion object {
        fun startActivity(activity : Activity, userId : String){
            val intent = Intent(activity, MessageActivity::class.java)
            intent.putExtra(Constants.Bundle.USER_ID, userId)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        // ViewModelProviders keeps the view model across configuration changes, so the fetches
        // below are skipped when its user or list is already filled.
        viewModel = ViewModelProviders.of(this).get(MessageViewModel::class.java)
        initAds()
        initLoader()
        subscribeOnError(viewModel)
        // A missing USER_ID extra fails here, so callers must go through startActivity.
        viewModel.recId = intent.getStringExtra(Constants.Bundle.USER_ID)!!
        viewModel.currentUser = Utilities.getCurrentUser()
        defineBroadCast()
        observeOnUIUpdate()
        if (viewModel.recUser == null){
           viewModel.fetchRecUser()
        }
        if (viewModel.listMessage.isEmpty()){
            viewModel.getMessages()
        }
        initMessagesAdapter()
        setListener()
    }

    private fun initAds() {
        MobileAds.initialize(this)
        val adView = findViewById<AdView>(R.id.adBannerView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun setListener() {
        btnSend.setOnClickListener {
            sendMessage()
        }
    }

    private fun initMessagesAdapter() {
        adapter = MessageAdapter(this,viewModel.listMessage,this)
        refreshAdapter()
    }

    private fun refreshAdapter() {
        rvMessages.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        rvMessages.adapter = adapter
        rvMessages.isNestedScrollingEnabled = false
        notifyAdapter()
    }

    @SuppressLint("CheckResult")
    private fun observeOnUIUpdate() {
        // Errors on the user stream are dropped, so the header keeps its previous contents.
        disposables.add(viewModel.recUserObservable.subscribe({
            showUserInfo()
        },{

        }))
        disposables.add(viewModel.listMessageObservable.subscribe ({
            // A page value of 2 is taken to mean the first page has arrived: the whole list is
            // redrawn, scrolled to the bottom and its last text saved to the chat. Any other value
            // means older messages were put at the top.
            if (viewModel.page == 2){
                notifyAdapter()
                // An empty first page leaves nothing to save.
                viewModel.listMessage.lastOrNull()?.let { Utilities.saveLastMessageToChat(viewModel.recId,it.message,this) }
            }else{
                notifyLoadMore()
            }
        },{
            // On a load error the list is still redrawn, which also attaches the scroll listener.
            notifyAdapter()
        }))
        disposables.add(viewModel.ownMessageObservable.subscribe ({
            notifyLastItem()
        },{
            notifyLastItem()
        }))
    }

    private fun notifyAdapter(){
        adapter.notifyDataSetChanged()
        // The scroll is posted so it runs after the adapter change has been laid out.
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.listMessage.size - 1)
        }
        // Each call attaches one more scroll listener a second later; the loadMore flag in
        // viewScrolled keeps several listeners from starting several loads.
        Handler(Looper.getMainLooper()).postDelayed({
            addMessageListener()
        }, 1000)
    }

    private fun notifyLoadMore(){
        showMessageLoading(false)
        // With currentSize 20, positions 0 to 19 are inserted and the view scrolls to 19, the
        // message just above those already shown.
        adapter.notifyItemRangeInserted(0,viewModel.currentSize)
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.currentSize - 1)
        }
    }

    private fun notifyLastItem() {
        // Assumes the new message was appended to the end of listMessage.
        adapter.notifyItemInserted(viewModel.listMessage.size - 1)
        rvMessages.post {
            rvMessages.layoutManager!!.scrollToPosition(viewModel.listMessage.size - 1)
        }
    }

    private fun showUserInfo(){
        Utilities.showUserImage(viewModel.recUser?.avatar,imgProfile,this)
        txtUsername.text = viewModel.recUser?.name?:""
    }

    private fun sendMessage() {
        val msg = edtSend.text.toString()
        // Only an empty string is refused, so text of spaces is sent. The last message is saved as
        // soon as it is handed to the view model, without waiting for a result.
        if (msg.isNotEmpty()){
            viewModel.sendMessage(msg)
            Utilities.saveLastMessageToChat(viewModel.recId,msg,this)
        }else{
            showDialog(getString(R.string.you_cant_send_empty_message))
        }
        edtSend.setText("")
    }

    fun defineBroadCast(){
        // The receiver is only created here; it is registered in onResume and removed in
        // onDestroy, so pushed messages also arrive while the activity is paused.
        pushMessageReceiver  = object : BroadcastReceiver() {
            override fun onReceive(context : Context?, intent : Intent) {
                val type = intent.action
                // Only the PUSH_NOTIFICATION_MESSAGE action is handled, matching the filter
                // registered in onResume.
                if(type == Constants.Notification.PUSH_NOTIFICATION_MESSAGE){
                    handlePushNotification(intent)
                }
            }
        }
    }

    private fun handlePushNotification(intent: Intent) {
        // Throws if the extra is missing or is not a Message.
        val message = intent.getParcelableExtra<Message>(Constants.Bundle.MESSAGE)!!
        viewModel.addOwnMessage(message)
    }

    override fun onResume() {
        super.onResume()
        if (!isRegistered){
            isRegistered = true
            LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver!!,
                IntentFilter(Constants.Notification.PUSH_NOTIFICATION_MESSAGE))
        }
    }

    private fun addMessageListener(){
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
               viewScrolled(recyclerView)
            }
        })
    }

    // Loads the next page of older messages once the list is scrolled to the top
    private fun viewScrolled(v : RecyclerView){
        // canScrollVertically(-1) is false only when the list cannot scroll further up.
        if (!v.canScrollVertically(-1)){
            val layoutManager = rvMessages.layoutManager as LinearLayoutManager
            // The sum is negative only for an empty list: 0 items plus first position -1 gives -1
            // and no load, while 20 items at position 0 give 20 and a load.
            if (viewModel.loadMore && (layoutManager.itemCount + layoutManager.findFirstVisibleItemPosition()) >= 0){
                // It is cleared before the request so repeated scroll events start no more loads;
                // nothing in this class sets it true again.
                viewModel.loadMore = false
                showMessageLoading(true)
                viewModel.getMessages()
            }
        }

    }

    private fun showMessageLoading(show : Boolean){
        progressMessage.setVisible(show)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver!!)
    }
}
