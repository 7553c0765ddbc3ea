package com.priretor.blk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.login.LoginServiceAPI
import com.priretor.blk.models.User
import com.priretor.blk.stubs.BackendServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/**
 * What the tests share: the backend stand-in started in-process, waiting for the app's requests,
 * users registered on the server, and starting the activity an intent names.
 */
object TestSupport {

    /**
     * Read on each use, since Robolectric makes a new application for each test.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun startServer() {
        BackendServer.start()
        startProviders()
    }

    /**
     * Creates the content provider that the manifest declares, as Android does before App starts;
     * Robolectric leaves it out, and Picasso takes its context from it.
     */
    fun startProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
    }

    /**
     * Runs the main looper until the condition holds: the app's requests answer on other threads
     * and come back through the main looper.
     */
    fun waitUntil(condition: () -> Boolean) {
        // Gives up after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs main-looper work due within 20 ms before checking, so even a true condition
            // runs the looper once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            // Lets the threads that answer requests make progress between checks.
            Thread.sleep(10)
        }
    }

    fun register(name: String, avatar: String = "v1"): User {
        // A random address each time, so the same name can be registered again without a clash.
        val user = User(avatar = avatar, mail_phone = "${UUID.randomUUID()}@mail.test", name = name, password = "secret")
        return LoginServiceAPI.create().login(user).blockingFirst().result
    }

    /**
     * Saves the user under "user_key" without contacting the server.
     */
    fun logIn(user: User) = ModelPreferencesManager.put(user, "user_key")

    fun registerAndLogIn(name: String): User = register(name).also { logIn(it) }

    /**
     * Starts the activity that the intent names, as Android would after startActivity: one that
     * finishes in onCreate goes no further.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).create()
        // An activity that finished in onCreate is not started, resumed or made visible.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    fun <T : Activity> launch(type: Class<T>): T = launch(Intent(app, type))

    fun <T : Activity> launchNext(from: Activity): T = launch(shadowOf(from).nextStartedActivity)

    /** The list's row at the position once the list has laid it out. */
    fun row(list: RecyclerView, position: Int): View {
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * android.R.id.message is the AlertDialog's message view.
     */
    fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Taps OK on the latest dialog; its click reaches the app through the main looper. */
    fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }
}
