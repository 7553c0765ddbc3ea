package com.priretor.blk.chats

import android.content.Context

import com.priretor.blk.App
import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.Chat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

/**
 * Project BLK.
 */

class ChatsViewModel : BaseViewModel() {

    // publish the subject
    var listChatsObservable: PublishSubject<Boolean> = PublishSubject.create()
    // ArrayList of the chat
    val listChats = ArrayList<Chat>()

    // get chats function execution
    fun getChats() {

        // retrieving the chats
        showLoader(true)

        // getting the current user
        val currentUser = Utilities.getCurrentUser()

        // With no user or no id, the loader stays shown and no request is made.
        if (currentUser != null) {

            val id = currentUser.id
            if (id != null) {

                // disposables
                val disposable =
                        ChatsServiceAPI.create()
                                .getChats(id)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(
                                        { response -> handleChatsListingResponse(response) },
                                        { handleFailure() })
                addDisposable(disposable)
            }

        }
    }

    /**
     * Runs on the main thread because of observeOn, so changing listChats here is in step with the
     * adapter.
     */
    private fun handleChatsListingResponse(baseResponse: BaseResponse<ArrayList<Chat>>) {

        // hiding the dialog
        showLoader(false)

        // handling the response
        if (baseResponse.isSuccess()) { // if call was a success

            // Appends instead of replacing; refresh clears the list first so a reload does not
            // duplicate rows.
            listChats.addAll(baseResponse.result)
            this.page += 1
            // The server sends all of the user's chats at once, so there is no further page to
            // load on scrolling.
            loadMore = false

        } else { // otherwise, failed

            // A failed response still notifies subscribers, so the UI redraws the current list.
            handleFailure(baseResponse.defaultFailMessage)
        }

        // notifying the subscribers that the chat list changed
        listChatsObservable.onNext(true)
    }

    // add chat , and ensuring that it doesn't already exists...
    fun addChat(userId: String, context: Context) {

        // checking whether chat already exists or not on the basis of user id
        var chatExists = false
        // A match on either side counts, as the current user may be the sender or the receiver.
        listChats.forEach {
            if (it.rec_id == userId || it.sen_id == userId) { // chat exists
                chatExists = true
            }
        }

        // in case chat doesn't exists
        if (!chatExists) { // It isn't

            // getting the current user
            val currentUser = Utilities.getCurrentUser()

            // creating the chat
            val chat = Chat(sen_id = currentUser?.id!!, rec_id = userId)

            // adding the chat with API
            val disposable =
                    ChatsServiceAPI
                            .create()
                            .addChat(chat)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    {

                                        // getting the current instance of the app
                                        val instance = App.getInstance(context)

                                        // the current chat is got of the app and then added to list and then set it to null
                                        if (instance.currentChat != null) {

                                            // The added chat is taken from the app instance, not
                                            // from the response body; if nothing is set there, the
                                            // list is unchanged.
                                            listChats.add(instance.currentChat!!)
                                            instance.currentChat = null
                                            listChatsObservable.onNext(true)
                                        }
                                    },
                                    {})
            // The subscription is tracked so it is disposed along with the view model's other
            // requests.
            addDisposable(disposable)
        }
    }

    // check for whether a user exists
    fun isChatExists(userId: String): Boolean {

        // checking whether chat already exists
        var chatExists = false
        listChats.forEach {

            if (it.rec_id == userId || it.sen_id == userId) // chat exists
                chatExists = true
        }
        return chatExists
    }

    // refresh the list
    override fun refresh() {
        super.refresh()
        // Cleared before fetching so the response replaces old rows instead of adding to them;
        // the list is told at once, as it shows these rows.
        listChats.clear()
        listChatsObservable.onNext(true)

        getChats()
    }
}
