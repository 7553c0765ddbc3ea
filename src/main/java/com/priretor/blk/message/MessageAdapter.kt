/*
 * Shows a chat in a RecyclerView, using a right-aligned layout for messages the current user sent
 * and a left-aligned one for everyone else. getItemViewType picks the layout by comparing each
 * sender id with the user id read at construction. onCreateViewHolder inflates that layout, and
 * onBindViewHolder fills it with the text and a relative time. The adapter reads the caller's
 * listMessages directly, so the caller must notify it after changing that list.
 */
package com.priretor.blk.message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.R
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.Message
import com.priretor.instarep.helpers.setVisible
import kotlinx.android.synthetic.main.chat_item_left.view.*
import kotlinx.android.synthetic.main.chat_item_right.view.*
import java.util.Locale

class MessageAdapter(val context: Context?, val listMessages: ArrayList<Message>, val interaction: IMessageInteraction) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
    /**
     * Read once when the adapter is built, so view types follow the user who was logged in at that
     * moment.
     */
    private val currentUserId = Utilities.getCurrentUser()?.id


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(LayoutInflater.from(context).inflate(if (viewType == Constants.General.MSG_TYPE_RIGHT) R.layout.chat_item_right else R.layout.chat_item_left, parent, false))
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val isMine = getItemViewType(position) == Constants.General.MSG_TYPE_RIGHT
        val message = listMessages[position]
        // Parses created_at with this pattern in English, and needs a non-null context here or
        // binding throws.
        val relativeTime = DateTimeHelper.getRelativeTime(context!!, message.created_at, "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, "dd MMM")
        if (isMine) {
            holder.itemView.txtMessageR.text = message.message
            holder.itemView.txtUserNameR.text = relativeTime ?: "now"
        } else {
            holder.itemView.txtMessageL.text = message.message
            holder.itemView.txtUserNameL.text = relativeTime ?: "now"
            // Only the left layout has a profile image, and it is always hidden.
            holder.itemView.profile_imageL.setVisible(false)
        }

    }

    override fun getItemCount(): Int {
        return listMessages.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with current user id 7, a message whose sen_id is 7 gets MSG_TYPE_RIGHT, and
        // any other sender gets MSG_TYPE_LEFT.
        return if (listMessages[position].sen_id == currentUserId)
            Constants.General.MSG_TYPE_RIGHT
        else
            Constants.General.MSG_TYPE_LEFT

    }

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
