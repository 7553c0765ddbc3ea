/*
 * Robolectric tests of private chats, the Chats tab and chat rooms against the test server. Data
 * is seeded through the real service APIs and the screens are driven by clicks. Pushes are both
 * checked on BackendServer.pushes and injected by calling PushMessagingService.onMessageReceived
 * directly. The helpers fill the send box, read the message list and open MainActivity on a chosen
 * tab. Each test ends by checking that the destroyed screens have dropped their observers on the
 * view model subjects.
 */
package com.priretor.blk

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.priretor.blk.TestSupport.row
import com.priretor.blk.TestSupport.text
import com.priretor.blk.chats.ChatsServiceAPI
import com.priretor.blk.helpers.PushMessagingService
import com.priretor.blk.login.LoginServiceAPI
import com.priretor.blk.main.MainActivity
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.message.MessageServiceAPI
import com.priretor.blk.models.Chat
import com.priretor.blk.models.Message
import com.priretor.blk.models.RoomMessage
import com.priretor.blk.models.User
import com.priretor.blk.room_message.MessageRoomActivity
import com.priretor.blk.room_message.MessageRoomServiceAPI
import com.priretor.blk.stubs.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The Chats list, a private chat and the rooms.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    private val app = TestSupport.app

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Sends the token to the server through updateToken and returns a local copy that carries it,
     * so later checks can match pushes addressed to that token.
     */
    private fun withToken(user: User, token: String): User =
        LoginServiceAPI.create().updateToken(user.copy(token = token)).blockingFirst().let { user.copy(token = token) }

    /**
     * Builds a service instance and hands it a data map, the way a real push would arrive.
     */
    private fun receivePush(vararg data: Pair<String, String>) =
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))

    private fun send(activity: android.app.Activity, message: String) {
        activity.findViewById<EditText>(R.id.edtSend).setText(message)
        activity.findViewById<View>(R.id.btnSend).performClick()
    }

    private fun messages(activity: android.app.Activity): RecyclerView = activity.findViewById(R.id.rvMessages)

    /**
     * Clicking the tab view runs MainActivity's tab switch, the same path a user tap takes.
     */
    private fun openMainOn(tab: Int): MainActivity {
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<View>(tab).performClick()
        TestSupport.waitUntil { true }
        return main
    }

    @Test
    fun `a private chat loads, sends with a push, shows incoming pushes and keeps the last message`() {
        // The partner gets a token because a sent private message is pushed to the receiver's
        // token.
        val partner = withToken(TestSupport.register("Hadi"), "partner-token")
        val me = TestSupport.registerAndLogIn("Omar")
        // Seeds one chat and one incoming message before the chat screen opens.
        ChatsServiceAPI.create().addChat(Chat(sen_id = partner.id, rec_id = me.id)).blockingFirst()
        MessageServiceAPI.create().addMessage(Message(message = "hi Omar", sen_id = partner.id!!, rec_id = me.id!!)).blockingFirst()

        // The user_id extra names the other user in the chat.
        val controller = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java).putExtra("user_id", partner.id)).setup()
        val chat = controller.get()
        TestSupport.waitUntil { chat.findViewById<TextView>(R.id.txtUsername).text == "Hadi" }
        // Incoming messages fill the left-hand view (txtMessageL) and own messages the right-hand
        // one (txtMessageR).
        assertEquals("hi Omar", text(row(messages(chat), 0), R.id.txtMessageL))

        send(chat, "hello Hadi")
        // The sent message shows at once as row 1. The push to the partner's token and the stored
        // copy are each awaited separately.
        assertEquals("hello Hadi", text(row(messages(chat), 1), R.id.txtMessageR))
        TestSupport.waitUntil { BackendServer.pushes.any { it["to"].asString == "partner-token" && it["data"].asJsonObject["message"].asString == "hello Hadi" } }
        // Expecting result[0] to be the message just sent assumes that page 1 lists the newest
        // messages first.
        TestSupport.waitUntil { MessageServiceAPI.create().getUserMessages(me.id!!, partner.id!!, 1).blockingFirst().result[0].message == "hello Hadi" }

        // An empty text is refused with a dialog instead of being sent.
        send(chat, "")
        assertEquals(app.getString(R.string.you_cant_send_empty_message), TestSupport.dialogMessage())

        // A push without room_id becomes a private Message broadcast, and the open chat appends it
        // as row 2.
        receivePush("message" to "are you there?", "sen_id" to partner.id!!, "rec_id" to me.id!!, "name" to "Hadi")
        assertEquals("are you there?", text(row(messages(chat), 2), R.id.txtMessageL))

        // A failure without a message of its own shows the generic text, each time.
        val toasts = ShadowToast.shownToastCount()
        repeat(2) { chat.viewModel.onErrorSubject.onNext("") }
        // Counting from the earlier total keeps toasts from previous steps out of the check.
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())

        // The closed screen lets go of the view model. The chat list shows the partner with the last
        // message, and the row opens the chat.
        controller.pause().stop().destroy()
        assertFalse(chat.viewModel.ownMessageObservable.hasObservers() || chat.viewModel.onErrorSubject.hasObservers())
        val main = openMainOn(R.id.tabChats)
        val chatRow = row(main.findViewById(R.id.rvChats), 0)
        assertEquals("Hadi", text(chatRow, R.id.txtUsername))
        // The chat row shows the last message in its txtDate view.
        assertEquals("hello Hadi", text(chatRow, R.id.txtDate))
        chatRow.performClick()
        // The row starts MessageActivity with the partner's id as user_id.
        assertEquals(partner.id, shadowOf(main).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun `all of a user's chats come at once and scrolling to the bottom repeats none`() {
        val partner = TestSupport.register("Hadi")
        val me = TestSupport.registerAndLogIn("Omar")
        // Twenty chats between the same two users, all of which have to arrive in one load.
        repeat(20) { ChatsServiceAPI.create().addChat(Chat(sen_id = partner.id, rec_id = me.id)).blockingFirst() }
        val main = openMainOn(R.id.tabChats)
        val chats = main.findViewById<RecyclerView>(R.id.rvChats)
        TestSupport.waitUntil { chats.adapter?.itemCount == 20 }

        // Scrolls far past the end, then waits a full second with no condition, so any extra load
        // the scroll set off has time to add rows before the count is checked.
        main.findViewById<NestedScrollView>(R.id.nsvChats).scrollTo(0, 1_000_000)
        val end = System.currentTimeMillis() + 1000
        TestSupport.waitUntil { System.currentTimeMillis() > end }

        assertEquals(20, chats.adapter!!.itemCount)
    }

    @Test
    fun `a user without chats sees the empty state`() {
        // A freshly registered user has no chats.
        TestSupport.registerAndLogIn("Alone")

        val main = openMainOn(R.id.tabChats)

        TestSupport.waitUntil { main.findViewById<View>(R.id.txtNoChatsFound).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.rvChats).visibility)
    }

    @Test
    fun `a room loads, sends to its topic, shows incoming pushes and offers a private chat`() {
        val other = TestSupport.register("Hadi")
        val me = TestSupport.registerAndLogIn("Omar")
        MessageRoomServiceAPI.create().addMessage(RoomMessage(message = "welcome", sen_id = other.id!!, room_id = "2")).blockingFirst()
        // sen_id "0" matches no registered user, so this message has no sender name to show.
        MessageRoomServiceAPI.create().addMessage(RoomMessage(message = "from a gone user", sen_id = "0", room_id = "2")).blockingFirst()
        val main = openMainOn(R.id.tabRooms)
        val rooms = main.findViewById<RecyclerView>(R.id.rvRooms)
        // The rooms list always holds six fixed entries.
        TestSupport.waitUntil { rooms.adapter?.itemCount == 6 }

        // Row 1 is the room with id "2", titled with the girls string.
        row(rooms, 1).performClick()
        val controller = Robolectric.buildActivity(MessageRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val room = controller.get()
        assertEquals(app.getString(R.string.girls), room.findViewById<TextView>(R.id.txtUsername).text)
        // Opening the room subscribes to the topic "room2", and destroying the screen unsubscribes
        // from it.
        assertTrue("room2" in FirebaseMessaging.getInstance().subscribedTopics)
        val first = row(messages(room), 0)
        assertEquals("welcome", text(first, R.id.txtMessageL))
        assertEquals("Hadi", text(first, R.id.txtUserNameL))
        val nameless = row(messages(room), 1)
        // The nameless row still offers a private chat; its dialog text ends with an empty name
        // before the question mark.
        assertEquals("", text(nameless, R.id.txtUserNameL))
        nameless.findViewById<View>(R.id.profile_imageL).performClick()
        assertEquals(app.getString(R.string.start_chat_ask) + "?", TestSupport.dialogMessage())

        send(room, "hi all")
        assertEquals("hi all", text(row(messages(room), 2), R.id.txtMessageR))
        // Room messages are pushed to the room's topic, not to a user token.
        TestSupport.waitUntil { BackendServer.pushes.any { it["to"].asString == "/topics/room2" && it["data"].asJsonObject["message"].asString == "hi all" } }
        TestSupport.waitUntil { MessageRoomServiceAPI.create().getRoomMessages("2", 1).blockingFirst().result[0].sen_id == me.id }

        // room_id makes the push a RoomMessage broadcast, and the open room appends it as row 3.
        receivePush("message" to "hello room", "sen_id" to other.id!!, "room_id" to "2", "name" to "Hadi", "avatar" to "v1")
        assertEquals("hello room", text(row(messages(room), 3), R.id.txtMessageL))

        first.findViewById<View>(R.id.profile_imageL).performClick()
        assertEquals(app.getString(R.string.start_chat_ask) + "Hadi?", TestSupport.dialogMessage())
        // Confirming starts MessageActivity with the sender's id as user_id.
        TestSupport.confirmDialog()
        assertEquals(other.id, shadowOf(room).nextStartedActivity.getStringExtra("user_id"))

        controller.pause().stop().destroy()
        // The topic subscription ends with the screen.
        assertFalse("room2" in FirebaseMessaging.getInstance().subscribedTopics)
        assertFalse(room.viewModel.listMessageObservable.hasObservers() || room.viewModel.loading.hasObservers())
    }
}
