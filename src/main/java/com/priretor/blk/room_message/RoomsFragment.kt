/*
 * Shows a fixed set of chat rooms in a two-column grid and opens a room screen when one is tapped.
 * Once the activity is created, initAdapters builds the room list from constants, localized titles
 * and drawables, and hands it to a RoomsAdapter with this fragment as the click callback. Each
 * time the fragment resumes it calls Utilities.unSubscribeFromAll.
 */
package com.priretor.blk.room_message

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.models.ChatRoom
import kotlinx.android.synthetic.main.fragment_rooms.*

class RoomsFragment : BaseFragment(), IRoomInteraction {

    companion object {
        fun newInstance() = RoomsFragment()
    }

    override fun getLayoutId() = R.layout.fragment_rooms

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // rvRooms is read through synthetic view access, so setup has to wait until the view
        // hierarchy exists.
        initAdapters()
    }

    private fun initAdapters() {
        rvRooms.layoutManager = GridLayoutManager(context, 2)
        val adapter = RoomsAdapter(context, initRooms(), this)
        // The grid does not take part in nested scrolling with any scrolling parent.
        rvRooms.isNestedScrollingEnabled = false
        rvRooms.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        Utilities.unSubscribeFromAll()
    }

    // The order of the additions is the order shown in the grid. getString needs the fragment to
    // be attached to a context.
    private fun initRooms(): ArrayList<ChatRoom> {
        val listRooms = arrayListOf<ChatRoom>()
        listRooms.add(ChatRoom(Constants.Rooms.PUBLIC, getString(R.string.public1), drawableResId = R.drawable.img_room_public))
        listRooms.add(ChatRoom(Constants.Rooms.GIRLS, getString(R.string.girls), drawableResId = R.drawable.img_room_girls))
        listRooms.add(ChatRoom(Constants.Rooms.BOYS, getString(R.string.boys), drawableResId = R.drawable.img_room_boys))
        listRooms.add(ChatRoom(Constants.Rooms.HOOKUP, getString(R.string.hookup), drawableResId = R.drawable.img_room_hookup))
        listRooms.add(ChatRoom(Constants.Rooms.LOVE, getString(R.string.love), drawableResId = R.drawable.img_room_love))
        listRooms.add(ChatRoom(Constants.Rooms.ARAB, getString(R.string.arab), drawableResId = R.drawable.img_room_arab))
        return listRooms
    }

    override fun onRoomClicked(room: ChatRoom?) {
        // Both lifecycleActivity and room are force-unwrapped, so a null room or a detached
        // fragment throws here.
        MessageRoomActivity.startActivity(lifecycleActivity!!, room!!)
    }

}
