/*
 * Holds the state for one chat room screen: it loads the room's history page by page, sends
 * messages, and sends each one as a push to the room's topic. getMessages puts each page at the
 * front of listMessage and signals listMessageObservable. sendMessage adds the message to the end
 * at once and signals ownMessageObservable without waiting for the server. chatRoom must be set
 * first, and currentUser too before sending, or the !! calls throw.
 */
package com.priretor.blk.room_message

import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.ChatRoom
import com.priretor.blk.models.Data
import com.priretor.blk.models.PushContent
import com.priretor.blk.models.RoomMessage
import com.priretor.blk.models.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class MessageRoomViewModel : BaseViewModel() {
    var chatRoom: ChatRoom? = null
    var currentSize = 0
    var currentUser: User? = null
    var listMessageObservable: PublishSubject<Boolean> = PublishSubject.create()
    var ownMessageObservable: PublishSubject<Boolean> = PublishSubject.create()
    val listMessage = ArrayList<RoomMessage>()

    fun getMessages() {
        if (page == 1)
            // Only the first page shows the loader; later pages load without it.
            showLoader(true)
        val disposable =
            MessageRoomServiceAPI.create().getRoomMessages(chatRoom?.id!!, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { messageResponse -> handleMessagesResponse(messageResponse) },
                    { handleFailure() })
        addDisposable(disposable)

    }

    private fun handleMessagesResponse(baseResponse: BaseResponse<ArrayList<RoomMessage>>) {
        if (baseResponse.isSuccess()) {
            // The page is reversed and inserted at index 0, so older pages go above what is
            // already shown. For example, a page [c, b, a] in front of [d, e] gives [a, b, c, d,
            // e].
            listMessage.addAll(0, baseResponse.result.asReversed())
            page++
            loadMore = baseResponse.result.size >= Constants.General.DEFAULT_PAGE_COUNT
            // This is the size of the latest page only, not of the whole list.
            currentSize = baseResponse.result.size
        } else {
            handleFailure(baseResponse.defaultFailMessage)
        }
        // Fires after failures too, so observers refresh either way.
        listMessageObservable.onNext(true)
        showLoader(false)
    }

    fun sendMessage(msg: String) {
        val message = RoomMessage(
            message = msg,
            sen_id = currentUser?.id!!,
            room_id = chatRoom?.id!!
        )
        val disposable =
            MessageRoomServiceAPI.create().addMessage(message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { handleFailure() })
        addDisposable(disposable)
        // Added to the list right after the request is subscribed, without waiting for the result.
        // A failed send goes to handleFailure, but the message stays in the list.
        addOwnMessage(message)
        sendPush(message)
    }

    fun addOwnMessage(message: RoomMessage) {
        listMessage.add(message)
        ownMessageObservable.onNext(true)
    }

    // Notifies the subscribers of the room's topic about the new message
    private fun sendPush(message: RoomMessage) {
        val data = Data(
            message = message.message,
            sen_id = message.sen_id,
            room_id = chatRoom?.id,
            avatar = currentUser?.avatar,
            name = currentUser?.name ?: Constants.General.APP_NAME
        )
        // The topic is "/topics/room" followed by the room id; for example, room id 12 gives
        // "/topics/room12".
        val pushContent = PushContent(to = "/topics/room${chatRoom?.id}", data = data)
        val disposable = MessageRoomServiceAPI.createFirebase().sendPush(pushContent)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { handleFailure() })
        addDisposable(disposable)
    }
}
