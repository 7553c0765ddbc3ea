/*
 * Binds a list of users into chat_user rows showing name, avatar and join date, and reports taps
 * and emptiness back through IUsersInteraction. The adapter holds the caller's list by reference.
 * The caller changes that list and then calls customNotifyDataSetChanged, which redraws the rows
 * and tells the host whether the list is empty.
 */
package com.priretor.blk.users

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.R
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.models.User
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.chat_user.view.*
import java.util.Locale

class UsersAdapter(val context: Context?, val listUsers: ArrayList<User>, val interaction: IUsersInteraction) : RecyclerView.Adapter<UsersAdapter.UsersViewHolder>() {

    override fun getItemCount(): Int {
        return listUsers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsersViewHolder {
        // Because the row is inflated without a parent, its root layout params are not resolved
        // against the RecyclerView.
        val view = LayoutInflater.from(context).inflate(R.layout.chat_user, null)
        return UsersViewHolder(view)
    }

    override fun onBindViewHolder(holder: UsersViewHolder, position: Int) {
        val user = listUsers[position]
        holder.itemView.txtUsername.text = user.name ?: ""
        // Avatars containing "png" are loaded from the server, others name a bundled drawable
        if (!TextUtils.isEmpty(user.avatar) && user.avatar?.contains("png") != false) {
            Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + user.avatar).into(holder.itemView.imgProfile)
        } else {
            // getIdentifier returns 0 when no drawable has that name, or for no avatar, which
            // leaves the image empty.
            holder.itemView.imgProfile.setImageResource(context!!.resources.getIdentifier(user.avatar ?: "", "drawable", Constants.General.APP_ID))
        }
        try {
            // Any failure here lands in the catch and blanks the date. That covers parsing
            // created_at with the given pattern, and also a null context hitting the force-unwrap.
            val relativeTime = DateTimeHelper.getRelativeTime(context!!, user.created_at, "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, "dd MMM")
            holder.itemView.txtDate.text = "joined at $relativeTime"
        } catch (e: Exception) {
            e.printStackTrace()
            holder.itemView.txtDate.text = ""
        }
        holder.setListeners(user)
    }

    /**
     * Use this instead of plain notifyDataSetChanged so the host's empty-state view stays in step
     * with the list.
     */
    fun customNotifyDataSetChanged() {
        notifyDataSetChanged()
        interaction.noData(listUsers.isEmpty())
    }

    inner class UsersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setListeners(user: User) {
            // The listener is set again on every bind, so a recycled row reports the user it
            // currently shows.
            itemView.setOnClickListener { interaction.onUserClicked(user) }
        }

    }
}
