package com.priretor.blk.chats

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.priretor.blk.R
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.Chat
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.chat_user.view.*

import java.util.Locale

/**
 * Project BLK.
 */


class ChatsAdapter(val context: Context?,
                   // Chats List
                   val listChats: ArrayList<Chat>,
                   // chats interaction
                   val interaction: IChatsInteraction) : RecyclerView.Adapter<ChatsAdapter.ChatViewHolder>() {

    // createViewHolder... initializing the view...
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {

        // getting the view - main layout of individual chats
        val view: View = LayoutInflater.from(context).inflate(R.layout.chat_user, null)
        // Inflated with a null parent, so the row's layout params from chat_user are not applied
        // against the RecyclerView.
        return ChatViewHolder(view)
    }

    // bindViewHolder... setting the view...
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {

        // getting the chat on basis of the position
        val chat = listChats[position]

        // setting the name of the user
        holder.itemView.txtUsername.text = chat.name ?: ""
        // getting image of the user
        val avatar = chat.avatar

        // if image exists, then load it, else load default image depending on the name of the image
        if (!TextUtils.isEmpty(avatar) && (avatar == null || avatar.contains("png"))) {
            // loading the image
            Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + avatar)
                    .into(holder.itemView.imgProfile)
            // setting default image on the basis of the avatar if image does'nt exits
        } else holder.itemView.imgProfile.setImageResource(context!!.resources.getIdentifier(avatar ?: "", "drawable", Constants.General.APP_ID))

        // setting the last message of the chat
        try {

            // getting the relative time
            DateTimeHelper.getRelativeTime(context!!, chat.created_at,
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, "dd MMM")

            // showing the last message of the chat, kept under the partner's user id
            val partnerId = if (Utilities.getCurrentUser()?.id == chat.rec_id) chat.sen_id else chat.rec_id
            holder.itemView.txtDate.text =  Utilities.getLastMessageForChat(partnerId.toString(),context)

        } catch (ex: Exception) { // in case of exception, setting default as blank
            // A failure here leaves the date blank rather than breaking the whole bind; the
            // relative time computed above is discarded either way.
            ex.printStackTrace()
            holder.itemView.txtDate.text = ""
        }

        // setting the listeners
        holder.setListeners(chat)
    }

    // getItemCount... getting the count...
    override fun getItemCount() = listChats.size
    // viewHolder class that holds the view
    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Called on every bind, so a recycled row always replaces its listener with one that
         * points at the chat now shown.
         */
        fun setListeners(chat: Chat) {

            // setting the listener on view holder which is actually superclass - with help of interface interaction
            itemView.setOnClickListener {

                // IchatsInteraction object
                interaction.onChatClicked(chat)
            }
        }
    }

    /**
     * Use this instead of notifyDataSetChanged so the empty-state view is updated together with
     * the rows.
     */
    fun customNotifyDataSetChanged() {

        notifyDataSetChanged()
        // Reports emptiness after the notify, so an empty list shows the no-chats text and hides
        // the list.
        interaction.noData(listChats.isEmpty())
    }
}
