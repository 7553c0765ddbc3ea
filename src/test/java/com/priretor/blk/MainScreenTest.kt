/*
 * Drives MainActivity under Robolectric against the in-process server that TestSupport starts,
 * checking the bottom bar, the Feeds list and posting, messaging a user from a post or from the
 * Users list, and opening a post's picture. Each test registers users and seeds posts directly
 * through the service APIs. Only then does openMain store the logged-in user and launch the
 * activity, so the screen starts with that data already on the server. Server answers reach the
 * views through the main looper, so every check on a list goes through waitUntil or row, which
 * idle that looper until the view is ready. The main field is set only by openMain, so any helper
 * that reads views must run after openMain.
 */
package com.priretor.blk

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.priretor.blk.chats.ChatsFragment
import com.priretor.blk.chats.ChatsServiceAPI
import com.priretor.blk.chats.ChatsViewModel
import com.priretor.blk.feeds.FeedsFragment
import com.priretor.blk.feeds.FeedsServiceAPI
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ShowImageActivity
import com.priretor.blk.main.MainActivity
import com.priretor.blk.message.MessageActivity
import com.priretor.blk.models.Feed
import com.priretor.blk.models.User
import com.priretor.blk.profile.ProfileFragment
import com.priretor.blk.room_message.RoomsFragment
import com.priretor.blk.users.UsersFragment
import com.priretor.blk.users.UsersViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The bottom bar, Feeds, messaging a post's author or a user, a post's picture and the Users list.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The application, used to build the expected texts from string resources.
     */
    private val app = TestSupport.app
    /**
     * Set only by openMain, so any helper that reads views must be called after it.
     */
    private lateinit var main: MainActivity

    /**
     * Runs before each test, so every test starts with the server and Picasso's provider in place.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Blocks on the first answer, so the post is on the server before the screen loads. The
     * author's avatar goes in img_url, and the picture test reads it back as the image source.
     */
    private fun post(author: User, body: String) =
        FeedsServiceAPI.create().addFeed(Feed(body = body, user_id = author.id, username = author.name, img_url = author.avatar)).blockingFirst()

    /**
     * The user must be stored before the launch, so the activity starts with that user logged in.
     */
    private fun openMain(me: User) {
        TestSupport.logIn(me)
        main = TestSupport.launch(MainActivity::class.java)
    }

    /**
     * The fragment that currently fills frameMain, the container the bottom bar swaps.
     */
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.frameMain)

    /** The shown tab's list once its fragment is in place. */
    private fun list(id: Int): RecyclerView {
        // findViewById returns null until the tab's fragment has inflated its layout. waitUntil
        // idles the main looper until the list exists, and fails after 10 seconds.
        TestSupport.waitUntil { main.findViewById<View>(id) != null }
        return main.findViewById(id)
    }

    /**
     * Waits for the layout pass that binds the position, so asking for a row past the loaded items
     * times out.
     */
    private fun row(listId: Int, position: Int) = TestSupport.row(list(listId), position)

    private fun text(view: View, id: Int) = TestSupport.text(view, id)

    /**
     * Counts any AlertDialog shown since the last ShadowDialog.reset. The tests use it to show
     * that no confirmation appeared.
     */
    private fun alertShown() = ShadowDialog.getShownDialogs().any { it is AlertDialog }

    /**
     * Reads the chats straight from the server, not from the screen, to prove a chat was really
     * created. The !! fails for an unregistered user.
     */
    private fun userChats(user: User) = ChatsServiceAPI.create().getChats(user.id!!).blockingFirst().result

    @Test
    fun `the bottom bar shows each screen and the shown tab refreshes its list`() {
        // A fresh login lands on Feeds, with its tab marked selected.
        openMain(TestSupport.register("Mira"))
        assertTrue(shown() is FeedsFragment)
        assertTrue(main.findViewById<View>(R.id.tabFeeds).isSelected)

        // Feeds comes last in the map, so the loop ends back on Feeds, which the refresh check
        // below needs.
        val tabs = mapOf(R.id.tabChats to ChatsFragment::class.java, R.id.tabRooms to RoomsFragment::class.java,
            R.id.tabUsers to UsersFragment::class.java, R.id.tabProfile to ProfileFragment::class.java,
            R.id.tabFeeds to FeedsFragment::class.java)
        for ((tab, type) in tabs) {
            main.findViewById<View>(tab).performClick()
            // Each click swaps the fragment asynchronously, so the loop waits for the expected
            // type before checking the tab's selected state.
            TestSupport.waitUntil { type.isInstance(shown()) }
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
        // The screens left behind let go of the view models they watched.
        val chats = ViewModelProviders.of(main).get(ChatsViewModel::class.java)
        val users = ViewModelProviders.of(main).get(UsersViewModel::class.java)
        assertFalse(chats.listChatsObservable.hasObservers() || chats.onErrorSubject.hasObservers())
        assertFalse(users.listUsersObservable.hasObservers() || users.loading.hasObservers())

        // Waiting for the first row makes sure the list has loaded before the new post exists.
        // Tapping the Feeds tab while it is already shown must then reload the list and put the
        // newest post on top.
        row(R.id.rvFeeds, 0)
        post(TestSupport.register("Nour"), "posted after the list loaded")
        main.findViewById<View>(R.id.tabFeeds).performClick()
        TestSupport.waitUntil { text(row(R.id.rvFeeds, 0), R.id.txtFeedContent) == "posted after the list loaded" }
    }

    @Test
    fun `feeds show the posts under the user's header, add a post and page on scrolling`() {
        // 21 posts is one more than the first page holds. They are created as post 0 to post 20,
        // and the newest comes first, so row 0 shows "post 20".
        val author = TestSupport.register("Sara")
        repeat(21) { post(author, "post $it") }
        openMain(TestSupport.register("Omar"))

        // The header joins the user's name and the prompt string with no separator between them.
        assertEquals("Omar" + app.getString(R.string.what_on_your_mind), main.findViewById<TextView>(R.id.txtAddFeed).text)
        assertEquals("post 20", text(row(R.id.rvFeeds, 0), R.id.txtFeedContent))
        assertEquals("Sara", text(row(R.id.rvFeeds, 0), R.id.txtUsername))
        // Exactly 20 items show the first page size; the 21st arrives only after scrolling.
        assertEquals(20, list(R.id.rvFeeds).adapter!!.itemCount)

        // Scrolling the outer NestedScrollView far past its end asks for the next page. A count
        // above 20 shows that page was appended.
        main.findViewById<NestedScrollView>(R.id.nsvFeeds).scrollTo(0, 1_000_000)
        TestSupport.waitUntil { list(R.id.rvFeeds).adapter!!.itemCount > 20 }

        // The header opens a dialog whose own submit button reuses the id txtAddFeed, so the
        // search is made inside the dialog.
        main.findViewById<View>(R.id.txtAddFeed).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.txtAddFeed).performClick()
        // An empty post is refused with a toast.
        assertEquals(app.getString(R.string.cant_add_empty_post), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.edtAddFeed).setText("my first post")
        dialog.findViewById<View>(R.id.txtAddFeed).performClick()

        // This check does not wait, so the list must show the new post as soon as it is submitted.
        // The server copy is then confirmed by polling page 1, where it must be the first item.
        assertEquals("my first post", text(row(R.id.rvFeeds, 0), R.id.txtFeedContent))
        TestSupport.waitUntil { FeedsServiceAPI.create().getFeeds(1).blockingFirst().result[0].body == "my first post" }
    }

    @Test
    fun `messaging a post's author asks, creates the chat and opens the conversation`() {
        val author = TestSupport.register("Sara")
        post(author, "message me")
        val me = TestSupport.register("Omar")
        openMain(me)

        // Sara posted and Omar is viewing, so the message icon on row 0 targets Sara.
        row(R.id.rvFeeds, 0).findViewById<View>(R.id.imgMessage).performClick()
        // The confirmation text is the reward string followed directly by the author's name.
        assertEquals(app.getString(R.string.first_message_ad_reward) + "Sara", TestSupport.dialogMessage())
        TestSupport.confirmDialog()

        // nextStartedActivity takes the intent that MainActivity started; Robolectric does not run
        // it. The conversation gets the author's id under "user_id".
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, started.component!!.className)
        assertEquals(author.id, started.getStringExtra("user_id"))
        // The chat reaches the server asynchronously, so the test polls until Omar's chats include
        // one whose rec_id is Sara.
        TestSupport.waitUntil { userChats(me).any { it.rec_id == author.id } }
    }

    @Test
    fun `tapping a post's picture shows it full screen`() {
        // Through post(), the author's avatar becomes the post's img_url. Tapping imgProfile must
        // pass it unchanged as IMAGE_SOURCE.
        post(TestSupport.register("Sara", avatar = "v6"), "look at my picture")
        openMain(TestSupport.register("Omar"))

        row(R.id.rvFeeds, 0).findViewById<View>(R.id.imgProfile).performClick()

        val started = shadowOf(main).nextStartedActivity
        assertEquals("v6", started.getStringExtra(Constants.Bundle.IMAGE_SOURCE))
        // Launching the captured intent runs the image screen through create to visible. It must
        // end with a drawable in imgShow.
        val screen: ShowImageActivity = TestSupport.launch(started)
        assertNotNull(screen.findViewById<ImageView>(R.id.imgShow).drawable)
    }

    @Test
    fun `users are listed newest first and another user's row starts a chat once`() {
        // Hadi registers before Omar. Newest first therefore puts Omar at row 0 and Hadi at row 1.
        val other = TestSupport.register("Hadi")
        val me = TestSupport.register("Omar")
        openMain(me)
        main.findViewById<View>(R.id.tabUsers).performClick()

        val ownRow = row(R.id.rvUsers, 0)
        assertEquals("Omar", text(ownRow, R.id.txtUsername))
        // Tapping your own row does nothing: no dialog appears and no activity starts.
        ownRow.performClick()
        assertFalse(alertShown())
        assertNull(shadowOf(main).nextStartedActivity)

        val otherRow = row(R.id.rvUsers, 1)
        assertEquals("Hadi", text(otherRow, R.id.txtUsername))
        // Another user's row asks for confirmation first. Confirming starts the conversation with
        // Hadi's id.
        otherRow.performClick()
        TestSupport.confirmDialog()
        assertEquals(other.id, shadowOf(main).nextStartedActivity.getStringExtra("user_id"))
        TestSupport.waitUntil { userChats(me).any { it.rec_id == other.id } }
        // The app learns of the chat when the server's answer reaches the main thread.
        TestSupport.waitUntil { ViewModelProviders.of(main).get(ChatsViewModel::class.java).isChatExists(other.id!!) }

        // The chat now exists, so the row opens it without asking again.
        ShadowDialog.reset()
        otherRow.performClick()
        // isChatExists is now true for Hadi, so the row skips the confirmation and opens the
        // conversation directly.
        assertFalse(alertShown())
        assertEquals(other.id, shadowOf(main).nextStartedActivity.getStringExtra("user_id"))
    }
}
