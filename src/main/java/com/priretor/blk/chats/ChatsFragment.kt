package com.priretor.blk.chats

import android.os.Bundle

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.models.Chat
import com.priretor.instarep.helpers.setVisible

import kotlinx.android.synthetic.main.fragment_chats.view.*

/**
 * Project BLK.
 */

class ChatsFragment : BaseFragment(), IChatsInteraction {

    override fun getLayoutId() = R.layout.fragment_chats

    // Global Objects
    lateinit var viewModel: ChatsViewModel
    lateinit var adapter: ChatsAdapter

    companion object {

        // newInstance... Fragment.... ChatsFragment... .....
        fun newInstance() = ChatsFragment()
    }

    // OnCreate either fetches data from the model or creates a new one...
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the chat list survives this fragment being recreated and is
        // shared with other fragments of the same activity.
        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(ChatsViewModel::class.java)
        // Registered in onCreate, before any request is started in onActivityCreated.
        subscribeOnError(viewModel)
    }


    // This is called once the Activity has finished its onCreate() call.
    // At this stage, activity view hierarchy has been created and it is safe to operate with controls
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Subscribes before fetching so the first response is not missed by the PublishSubject,
        // which does not replay past events.
        super.onActivityCreated(savedInstanceState)
        // Observe data update from the model
        observeOnUIUpdate()

        // Get data, if empty
        if (viewModel.listChats.isEmpty()) viewModel.getChats()


        // init adapter
        initChatsAdapter()
    }

    private fun initChatsAdapter() {
        // The adapter holds the view model's own list, so items added there show up after a notify
        // with no copying.
        adapter = ChatsAdapter(context, viewModel.listChats, this)
        refreshAdapter()
    }

    private fun refreshAdapter() {

        // Scrolling is handled by the outer NestedScrollView, so nested scrolling on the list is
        // turned off.
        requireView().rvChats.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().rvChats.adapter = adapter
        requireView().rvChats.isNestedScrollingEnabled = false
        // Called once at setup so the empty state shows before any response arrives.
        adapter.customNotifyDataSetChanged()
    }

    private fun observeOnUIUpdate() {

        // Success and error both redraw, so a failed request still updates the empty-state view.
        disposables.add(viewModel.listChatsObservable.subscribe({ adapter.customNotifyDataSetChanged() },
                { adapter.customNotifyDataSetChanged() }))
    }

    override fun onChatClicked(chat: Chat) {

        // getting the current user to check for whether his id being the sender or the receiver
        val currentUser = Utilities.getCurrentUser()
        // The chat partner is whichever side is not the current user; with no current user, the
        // receiver id is used.
        val id = if (currentUser?.id == chat.rec_id) chat.sen_id else chat.rec_id

        // Starting the message activity...
        MessageActivity.startActivity(lifecycleActivity!!, id!!)
    }

    override fun noData(showNoData: Boolean) {

        // if no data then setting the text to be visible else setting the text to be not visible
        view?.txtNoChatsFound?.setVisible(showNoData)
        // same for the recycler view on the basis of the data
        view?.rvChats?.setVisible(!showNoData)
    }

    override fun setListeners() {
        super.setListeners()


        // Paging is driven by the outer scroll view's position, not by the RecyclerView's own
        // scroll events.
        requireView().nsvChats.setOnScrollChangeListener( NestedScrollView.OnScrollChangeListener{
            v, x, y, oldX, oldY-> viewScrolled(v, y, oldY)
        })
    }


    // fetching data from the server calling of the API
    override fun refreshList() {
        super.refreshList()
        viewModel.refresh()
    }


    // by the time of the scrolling of the view loading more data....
    private fun viewScrolled(v: NestedScrollView?, scrollY: Int, oldScrollY: Int) {

        // getting the child view
        val view = v?.getChildAt(v.childCount - 1)

        if (view != null) {

            // Largest scrollY possible; e.g. content 2000 px in a 800 px viewport gives 1200, so
            // reaching 1200 means the bottom.
            val diff = view.measuredHeight - v.measuredHeight

            // checking for the case whether the scroll is at the bottom
            if (scrollY >= diff) {

                // Only downward scrolls at the bottom can request more.
                if (scrollY > oldScrollY) {

                    val layoutManager = requireView().rvChats.layoutManager as LinearLayoutManager
                    // Cleared before the request so repeated scroll events cannot start a second
                    // page while one is loading.
                    if (viewModel.loadMore)
                        // As written this holds whenever the first visible position is not
                        // negative, so in practice only the loadMore flag decides.
                        if ((layoutManager.itemCount + layoutManager.findFirstVisibleItemPosition()) >= layoutManager.itemCount) {
                            // if attribute set to false that means that already loading more items
                            viewModel.loadMore = false

                            // loading the more items
                            viewModel.getChats()
                        }
                }
            }
        }
    }
}
