/*
 * Checks rules directly on view models, DateTimeHelper and the Parcelable models, with no
 * activity. Only the paging and failed-answer tests start the server; the rest work on plain
 * objects. MessageViewModel is driven by calling getMessages or fetchRecUser, then waiting on its
 * page counter or its subjects, because answers arrive through the main looper.
 */
package com.priretor.blk

import android.os.Parcel
import android.os.Parcelable
import com.priretor.blk.chats.ChatsViewModel
import com.priretor.blk.helpers.DateTimeHelper
import com.priretor.blk.message.MessageServiceAPI
import com.priretor.blk.message.MessageViewModel
import com.priretor.blk.models.Chat
import com.priretor.blk.models.ChatRoom
import com.priretor.blk.models.Message
import com.priretor.blk.models.RoomMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The rules the screens rest on: message paging, failed answers, the chat-exists check, relative
 * dates and the parcels that carry messages and rooms between screens.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun `messages page upward oldest first and stop after a short page`() {
        TestSupport.startServer()
        val me = TestSupport.register("Omar")
        val partner = TestSupport.register("Hadi")
        // Adds m0 to m24, in order, as messages from the partner to me.
        repeat(25) { MessageServiceAPI.create().addMessage(Message(message = "m$it", sen_id = partner.id!!, rec_id = me.id!!)).blockingFirst() }
        // currentUser and recId name the conversation, so they are set before any fetch.
        val model = MessageViewModel().apply { currentUser = me; recId = partner.id!! }

        // The first call loads the newest 20, m5 to m24, and keeps them oldest first. page moves
        // to 2, and loadMore stays true because the page was full.
        model.getMessages()
        TestSupport.waitUntil { model.page == 2 }
        assertEquals((5 until 25).map { "m$it" }, model.listMessage.map { it.message })
        assertTrue(model.loadMore)

        // The second call brings the remaining 5, m0 to m4, placed before the loaded ones. A page
        // of 5, below 20, clears loadMore, and page moves to 3.
        model.getMessages()
        TestSupport.waitUntil { model.page == 3 }
        assertEquals((0 until 25).map { "m$it" }, model.listMessage.map { it.message })
        assertFalse(model.loadMore)
        assertEquals(5, model.currentSize)
    }

    @Test
    fun `a fail answer reaches the error subject with the server's message`() {
        TestSupport.startServer()
        // An unknown recId makes the server answer with a failure.
        val model = MessageViewModel().apply { recId = "no-such-user" }
        val errors = mutableListOf<String>()
        model.onErrorSubject.subscribe { errors += it }
        var answered = false
        // The wait below relies on recUserObservable emitting even on failure; without that
        // emission it would time out.
        model.recUserObservable.subscribe { answered = true }

        model.fetchRecUser()
        TestSupport.waitUntil { answered }

        // recUser stays null, and exactly one non-empty error message is emitted.
        assertNull(model.recUser)
        assertEquals(1, errors.size)
        assertTrue(errors[0].isNotEmpty())
    }

    @Test
    fun `a chat exists whichever side started it`() {
        val model = ChatsViewModel()
        // The chat runs from 7 to 1. isChatExists must match either side, so "7" and "1" are true
        // and "9" is false.
        model.listChats += Chat(id = 1, sen_id = "7", rec_id = "1", name = "Hadi", avatar = "v1", created_at = null)

        assertTrue(model.isChatExists("7"))
        assertTrue(model.isChatExists("1"))
        assertFalse(model.isChatExists("9"))
    }

    @Test
    fun `relative time is none without a date, relative within a week, the out pattern after`() {
        val app = TestSupport.app
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Five minutes ago, written in the same pattern the helper parses.
        val fiveMinutesAgo = format.format(System.currentTimeMillis() - 5 * 60_000)
        fun relative(date: String?) = DateTimeHelper.getRelativeTime(app, date, "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, "dd MMM")

        assertNull(relative(null))
        // A time within the week reads as a relative phrase, while an older one falls back to the
        // out pattern of day and short month name.
        assertEquals("5 minutes ago", relative(fiveMinutesAgo))
        assertEquals("03 Feb", relative("2020-02-03 10:00:00"))
        // Text that does not parse must throw ParseException rather than give null.
        try {
            relative("yesterday")
            throw AssertionError("a bad date was read")
        } catch (expected: ParseException) {
        }
    }

    /**
     * Writes the value, rewinds to position 0 so the read starts at the beginning, rebuilds
     * through the creator, and then recycles the parcel.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun `messages and rooms survive the parcel`() {
        // The unsent message has no id and no created_at, while the stored one has both, so the
        // round trip must carry the fields whether null or set.
        val unsent = Message(message = "hi", sen_id = "1", rec_id = "2")
        val stored = Message(id = 5, message = "hi", sen_id = "1", rec_id = "2", created_at = "2020-02-03 10:00:00")
        assertEquals(unsent, roundTrip(unsent, Message.CREATOR))
        assertEquals(stored, roundTrip(stored, Message.CREATOR))

        val roomMessage = RoomMessage(id = 3, message = "hello", sen_id = "1", room_id = "2", name = "Omar", avatar = "v2")
        assertEquals(roomMessage, roundTrip(roomMessage, RoomMessage.CREATOR))

        // The room is checked field by field: its id, name and drawable id.
        val room = roundTrip(ChatRoom("4", "Sports", R.drawable.v4), ChatRoom.CREATOR)
        assertEquals(listOf("4", "Sports", R.drawable.v4), listOf(room.id, room.name, room.imgSrcId))
    }
}
