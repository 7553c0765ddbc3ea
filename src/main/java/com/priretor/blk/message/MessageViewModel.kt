/*
 * Holds the state of one chat between the current user and recId: it loads the recipient, pages in
 * history and sends messages. Each call runs on the io scheduler, delivers on the main thread and
 * is registered with addDisposable. Its handler updates listMessage or recUser, then emits true on
 * a PublishSubject so the screen can refresh. currentUser must be set before getMessages or
 * sendMessage, because its id is force-unwrapped.
 */
package com.priretor.blk.message

import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.Data
import com.priretor.blk.models.Message
import com.priretor.blk.models.PushContent
import com.priretor.blk.models.User
import com.priretor.blk.users.UsersServiceAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class MessageViewModel : BaseViewModel() {

    var recId = ""
    /**
     * Emits after every page attempt, whether it succeeded or failed, and does not replay, so
     * observers must subscribe before the call.
     */
    var listMessageObservable: PublishSubject<Boolean> = PublishSubject.create()
    var ownMessageObservable: PublishSubject<Boolean> = PublishSubject.create()
    var recUserObservable: PublishSubject<Boolean> = PublishSubject.create()
    val listMessage : ArrayList<Message> = ArrayList()
    var recUser : User? = null
    var currentUser : User? = null
    /**
     * Holds the number of messages prepended by the latest successful page.
     */
    var currentSize = 0

    fun fetchRecUser() {
        showLoader(true)
        addDisposable(UsersServiceAPI.create().getUserInfo(recId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    handleRecUserResponse(it)
                }, {
                    handleFailure()
                }))
    }

    private fun handleRecUserResponse(baseResponse: BaseResponse<User>) {
        if (baseResponse.isSuccess()) {
            recUser = baseResponse.result
        } else {
            handleFailure(baseResponse.defaultFailMessage)
        }
        // Emitted on failure too, and in that case recUser keeps its earlier value.
        recUserObservable.onNext(true)
        showLoader(false)
    }

    fun getMessages() {
        // Only the first page shows the loader, yet every response hides it.
        if(page==1)
        showLoader(true)
        addDisposable(MessageServiceAPI.create().getUserMessages(currentUser?.id!!, recId,page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    handleMessagesResponse(it)
                }, {
                    handleFailure()
                }))
    }

    private fun handleMessagesResponse(baseResponse: BaseResponse<ArrayList<Message>>) {
        if (baseResponse.isSuccess()) {
            // Server returns newest first; prepend in chronological order
            listMessage.addAll(0,baseResponse.result.asReversed())
            page+=1
            // A page shorter than DEFAULT_PAGE_COUNT marks the end of history.
            loadMore = !(baseResponse.result.size < Constants.General.DEFAULT_PAGE_COUNT)
            currentSize  = baseResponse.result.size
        } else {
            handleFailure(baseResponse.defaultFailMessage)
        }
        listMessageObservable.onNext(true)
        showLoader(false)
    }


    fun sendMessage(msg:String) {
        val message = Message(message = msg, sen_id = currentUser?.id!!, rec_id = recId)
        addDisposable(MessageServiceAPI.create().addMessage(message)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                        }, {
                            handleFailure()
                        }))
        // Appended at once, whether or not addMessage succeeds, and the push is sent regardless of
        // the result.
        addOwnMessage(message)

        sendPush(message)
    }

    private fun sendPush(message: Message) {
        // Falls back to APP_NAME as the sender name when there is no stored user name.
        val pushContent = PushContent(recUser?.token ?: "", Data(message.message,message.sen_id ,message.rec_id, name = Utilities.getCurrentUser()?.name ?: Constants.General.APP_NAME))
        addDisposable(MessageServiceAPI.createFirebase()
                .sendPush(pushContent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                }, {
                    handleFailure()
                }))
    }

    fun addOwnMessage(message: Message) {
        // Adds at the end, which is the newest position in the chronological list.
        listMessage.add(message)
        ownMessageObservable.onNext(true)
    }

}
