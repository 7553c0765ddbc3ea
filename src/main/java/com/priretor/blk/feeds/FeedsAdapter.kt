/*
 * A RecyclerView adapter that shows a list of Feed posts, one item_feed row each, and passes taps
 * to an IFeedsInteraction. onBindViewHolder fills the body, username, profile image and relative
 * date. It then decides for each row which taps are wired: rows by another user get messaging and
 * image taps, while the current user's own rows keep only the image tap. Callers that change
 * listFeeds should call customNotifyDataSetChanged so the interaction also learns whether the list
 * is now empty.
 */
package com.priretor.blk.feeds

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priretor.blk.R
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.Feed
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.item_feed.view.*

import java.util.ArrayList
import java.util.Locale

class FeedsAdapter(
    val context: Context?,
    val listFeeds: ArrayList<Feed>,
    val interaction: IFeedsInteraction
) : RecyclerView.Adapter<FeedsAdapter.FeedViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_feed, null)
        return FeedViewHolder(view)

    }

    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
        val feed = listFeeds[position]
        holder.itemView.findViewById<TextView>(R.id.txtFeedContent).text = feed.body ?: ""
        holder.itemView.findViewById<TextView>(R.id.txtUsername).text = feed.username ?: ""

        // If there is no current user, the left side is null, so every row with a non-null user_id
        // is treated as another user's post.
        if (Utilities.getCurrentUser()?.id != feed.user_id) {
            // Rows are recycled, so listeners are set or cleared on every bind; otherwise a reused
            // row would keep the previous feed's handlers.
            holder.setListeners(feed)
            holder.itemView.imgMessage.visibility = View.VISIBLE

        } else {
            holder.disableListeners(feed)
            holder.itemView.imgMessage.visibility = View.GONE
        }

        // png names are loaded from the server, any other name is a bundled drawable
        if (!TextUtils.isEmpty(feed.img_url) && feed.img_url?.contains("png") != false) {
            Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + feed.img_url)
                .into(holder.itemView.imgProfile)
        } else {
            // A null or empty img_url becomes an empty lookup name, and getIdentifier returns 0
            // when no drawable matches. context!! throws if the adapter was built with a null
            // context.
            holder.itemView.imgProfile.setImageResource(
                context!!.resources.getIdentifier(
                    feed.img_url ?: "", "drawable",
                    Constants.General.APP_ID
                )
            )

        }

        if (feed.created_at == null) {
            holder.itemView.txtDate.text = ""
        } else {
            // created_at must match "yyyy-MM-dd HH:mm:ss" and is parsed with an English locale. A
            // null result shows "now", and any exception blanks the date instead of failing the
            // bind.
            try {
                val newDate = DateTimeHelper.getRelativeTime(
                    context!!, feed.created_at, "yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH, "dd MMM"
                );
                holder.itemView.txtDate.text = newDate ?: "now"
            } catch (ex: Exception) {
                ex.printStackTrace()
                holder.itemView.txtDate.text = ""
            }
        }

    }

    override fun getItemCount(): Int {
        return listFeeds.size
    }

    /**
     * Use this instead of plain notifyDataSetChanged after changing listFeeds, so the empty-state
     * callback stays in sync.
     */
    fun customNotifyDataSetChanged() {
        notifyDataSetChanged()
        interaction.noData(listFeeds.isEmpty())
    }

    inner class FeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Tapping the message icon, the date or the username all call onMessageUser with the bound
         * feed. Only the profile image calls onImageClicked.
         */
        fun setListeners(feed: Feed) {

            itemView.findViewById<ImageView>(R.id.imgMessage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    interaction.onMessageUser(feed)
                }

            })


            itemView.findViewById<TextView>(R.id.txtDate).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    interaction.onMessageUser(feed)
                }

            })

            itemView.findViewById<TextView>(R.id.txtUsername).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    interaction.onMessageUser(feed)
                }

            })

            itemView.findViewById<CircleImageView>(R.id.imgProfile).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    interaction.onImageClicked(feed)
                }

            })
        }

        /**
         * The feed is needed only for the image listener, so the poster's own picture still opens
         * through onImageClicked.
         */
        fun disableListeners(feed: Feed) {
            itemView.findViewById<ImageView>(R.id.imgMessage).setOnClickListener(null)

            itemView.findViewById<TextView>(R.id.txtDate).setOnClickListener(null)

            itemView.findViewById<TextView>(R.id.txtUsername).setOnClickListener(null)

            itemView.findViewById<CircleImageView>(R.id.imgProfile).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    interaction.onImageClicked(feed)
                }
            })
        }
    }
}
