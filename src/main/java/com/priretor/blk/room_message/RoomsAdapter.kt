/*
 * Lists chat rooms, each with a name and an image, and passes the tapped room to the interaction
 * callback. Each bind fills the row from listRooms and attaches a click listener for that room. A
 * room with no name shows the app name instead.
 */
package com.priretor.blk.room_message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.R
import com.priretor.blk.models.ChatRoom
import kotlinx.android.synthetic.main.item_room.view.*

class RoomsAdapter(
    val context: Context?,
    val listRooms: ArrayList<ChatRoom>,
    val interaction: IRoomInteraction
) :
    RecyclerView.Adapter<RoomsAdapter.RoomViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_room, parent, false)
        return RoomViewHolder(view);
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val room = listRooms[position]
        // If context is null as well, a room with no name gets null text.
        holder.itemView.txtRoomName.text = room.name ?: context?.getString(R.string.app_name)
        holder.itemView.imgChatRoom.setImageResource(room.imgSrcId)
        holder.setListener(room)
    }

    override fun getItemCount(): Int {
        return listRooms.size
    }

    inner class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setListener(room: ChatRoom?) {
            // Set again on every bind so that a recycled row reports the room it now shows rather
            // than an earlier one.
            itemView.setOnClickListener {
                room?.let { interaction.onRoomClicked(it) }
            }
        }
    }
}
