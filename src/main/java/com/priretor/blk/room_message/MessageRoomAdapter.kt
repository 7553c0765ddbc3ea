/*
 * Shows a chat room's messages in a RecyclerView, with one of two row layouts chosen by whether a
 * message's sen_id matches the signed-in user's id. getItemViewType decides the type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in. Only rows
 * from other users show an avatar and get a click listener that passes the sender to the
 * interaction callback. The adapter reads the list it was given directly, so whoever changes that
 * list must notify the adapter.
 */
package com.priretor.blk.room_message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.R
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.RoomMessage
import com.priretor.instarep.helpers.setVisible
import kotlinx.android.synthetic.main.chat_item_left.view.*
import kotlinx.android.synthetic.main.chat_item_right.view.*
import java.util.Locale

class MessageRoomAdapter(val context: Context?, val listMessages: ArrayList<RoomMessage>, val interaction : IMessageInteraction) : RecyclerView.Adapter<MessageRoomAdapter.MessageViewHolder>() {

    /**
     * Read once when the adapter is built, so a later change of signed-in user does not affect
     * which side rows appear on.
     */
    private val currentUserId : String? = Utilities.getCurrentUser()?.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // MSG_TYPE_RIGHT comes from getItemViewType and means the message was sent by the current
        // user.
        var res = if (viewType == Constants.General.MSG_TYPE_RIGHT) R.layout.chat_item_right else R.layout.chat_item_left;
        val view = LayoutInflater.from(context).inflate(res, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Calls getItemViewType again for the same position rather than reading
        // holder.itemViewType; both give the same answer.
        val isMine = getItemViewType(position) == Constants.General.MSG_TYPE_RIGHT
        val message = listMessages[position]
        // Parses created_at with the given pattern; if that gives null, own messages show "now".
        // Own rows show the time in the user-name field.
        val timeStamp = DateTimeHelper.getRelativeTime(context!!, message.created_at, "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, "dd MMM")
        if(isMine) {
            holder.itemView.txtMessageR.text = message.message
            holder.itemView.txtUserNameR.text = timeStamp ?: "now"
        }else {
            holder.itemView.txtMessageL.text = message.message
            holder.itemView.txtUserNameL.text =  message.name ?: ""
            // Rows are recycled, so the avatar is made visible on every bind.
            holder.itemView.profile_imageL.setVisible(true)
            Utilities.showUserImage(message.avatar, holder.itemView.profile_imageL, context)
            // The listener is set again on every bind so that a recycled row reports the message
            // it now shows.
            holder.setListener(message)
        }
    }

    inner class MessageViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {

        fun setListener(message: RoomMessage) {
            itemView.profile_imageL.setOnClickListener {
                this@MessageRoomAdapter.interaction.onUserImageClicked(message.sen_id, message.name ?: "")
            }
        }
    }

    override fun getItemCount(): Int {
        return listMessages.size
    }

    override fun getItemViewType(position: Int): Int {

        // For example, with currentUserId "7", a message with sen_id "7" gets the right layout and
        // one with sen_id "9" gets the left.
        return if(listMessages[position].sen_id == currentUserId ) Constants.General.MSG_TYPE_RIGHT else Constants.General.MSG_TYPE_LEFT
    }

}
