/*
 * Shows a paged list of users, loads more as the scroll view nears its bottom, and starts or
 * offers a chat when a user is tapped. Both view models are scoped to the hosting activity, so the
 * loaded users and chats outlive this fragment. The adapter wraps viewModel.listUsers directly,
 * and every emission from listUsersObservable, errors included, re-notifies it. Tapping another
 * user opens an existing chat at once. Otherwise a dialog stores the pending chat on App and then
 * calls mainInteraction.showAdAndStartConversation.
 */
package com.priretor.blk.users

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.App
import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.chats.ChatsViewModel
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.main.IMainInteraction
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.models.Chat
import com.priretor.blk.models.User
import com.priretor.instarep.helpers.setVisible
import kotlinx.android.synthetic.main.fragment_users.*

class UsersFragment : BaseFragment(), IUsersInteraction {

    companion object {
        fun newInstance() = UsersFragment()
    }

    lateinit var viewModel: UsersViewModel
    lateinit var chatsViewModel: ChatsViewModel

    override fun getLayoutId() = R.layout.fragment_users

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope lets other fragments of the same activity share these view-model
        // instances.
        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(UsersViewModel::class.java)
        chatsViewModel = ViewModelProviders.of(lifecycleActivity!!).get(ChatsViewModel::class.java)
        subscribeOnError(viewModel)
    }

    lateinit var adapter: UsersAdapter

    // This is assigned only when the host implements IMainInteraction. Otherwise it stays
    // uninitialized, and the first dialog confirmation throws.
    private lateinit var mainInteraction: IMainInteraction

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IMainInteraction) {
            mainInteraction = context
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeOnUIUpdate()
        // A fetch happens only while the shared list is still empty, so coming back to this
        // fragment reuses pages that were already loaded.
        if (viewModel.listUsers.isEmpty()) {
            viewModel.getLatestUsers()
        }
        initUsersAdapter()
    }

    private fun initUsersAdapter() {
        adapter = UsersAdapter(context, viewModel.listUsers, this)
        refreshAdapter()
    }

    private fun refreshAdapter() {
        rvUsers.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvUsers.adapter = adapter
        rvUsers.isNestedScrollingEnabled = false
        // Notifying right away sets the empty or list visibility before any fetch completes.
        adapter.customNotifyDataSetChanged()
    }

    private fun observeOnUIUpdate() {
        disposables.add(viewModel.listUsersObservable
            .subscribe({ adapter.customNotifyDataSetChanged() }, { adapter.customNotifyDataSetChanged() }))
    }

    override fun onUserClicked(user: User) {
        // Rows for the signed-in user do nothing when tapped.
        if (Utilities.getCurrentUser()?.id != user.id) {
            if (chatsViewModel.isChatExists(user.id!!)) {
                startChat(user.id)
            } else {
                showDialog("${getString(R.string.first_message_ad_reward)}${user.name}") {
                    // let runs only with a non-null current user id; without one, currentChat is
                    // set to null.
                    App.getInstance(requireContext()).currentChat =
                        (Utilities.getCurrentUser()?.id)?.let { Chat(sen_id = it, rec_id = user.id, avatar = user.avatar, name = user.name) }
                    mainInteraction.showAdAndStartConversation(user.id)
                }
            }
        }
    }

    override fun startChat(userId: String?) {
        super.startChat(userId)
        // The chat is registered before opening, so a later tap on the same user takes the
        // isChatExists path and skips the dialog.
        userId?.let { chatsViewModel.addChat(it, requireContext()) }
        userId?.let { MessageActivity.startActivity(lifecycleActivity!!, it) }
    }

    override fun noData(isEmpty: Boolean) {
        // Lookups go through view?, so a call that arrives after the view is destroyed does
        // nothing.
        view?.findViewById<TextView>(R.id.txtNoUsersFound)?.setVisible(isEmpty)
        view?.findViewById<RecyclerView>(R.id.rvUsers)?.setVisible(!isEmpty)
    }

    override fun setListeners() {
        super.setListeners()
        nsvUsers.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            viewScrolled(v, scrollY, oldScrollY)
        }
    }

    override fun refreshList() {
        super.refreshList()
        // The reload itself is delegated to the view model. The fresh list reaches the adapter
        // through the listUsersObservable subscription.
        viewModel.refresh()
    }

    // Loads the next page of users once the scroll view reaches its bottom while scrolling down
    private fun viewScrolled(v: NestedScrollView?, scrollY: Int, oldScrollY: Int) {
        // This guard skips a scroll view that has no child.
        if (v != null && v.getChildAt(v.childCount - 1) != null) {
            // For example, with a 3000 px content child in a 1200 px viewport, a load triggers
            // once scrollY reaches 1800 while moving down.
            if ((scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight)) &&
                scrollY > oldScrollY
            ) {
                val linearLayoutManager: LinearLayoutManager = rvUsers.layoutManager as LinearLayoutManager
                // loadMore is cleared before the request. Further bottom-reaching scrolls then
                // skip loading until the view model sets it true again.
                if (viewModel.loadMore) {
                    // findFirstVisibleItemPosition gives -1 when no item is visible, so this check
                    // fails and no page is requested in that case.
                    if ((linearLayoutManager.itemCount + linearLayoutManager.findFirstVisibleItemPosition()) >= linearLayoutManager.itemCount) {
                        viewModel.loadMore = false
                        viewModel.getLatestUsers()
                    }
                }
            }
        }
    }
}
