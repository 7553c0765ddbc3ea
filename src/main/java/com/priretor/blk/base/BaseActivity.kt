/*
 * A base activity shared by the app's screens: it re-checks connectivity on each resume, applies
 * the signed-in user's language to the base context, and offers fragment, toast, dialog and loader
 * helpers. subscribeOnError binds a BaseViewModel's error and loading streams to toasts and the
 * loader dialog, and keeps the subscriptions in disposables until onDestroy. initLoader must run
 * before the loading stream emits or showToast(Int) is called, because dialog is lateinit and
 * reading it earlier throws.
 */
package com.priretor.blk.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Window
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.priretor.blk.R
import com.priretor.blk.helpers.MyContextWrapper
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.main.NoInternetActivity
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Assigned only by subscribeOnError; reading it before that throws.
     */
    lateinit var baseViewModel: BaseViewModel

    /**
     * Subscriptions to the view model's subjects; the view model outlives a rotated activity, so
     * they are disposed when this activity is destroyed.
     */
    protected val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!Utilities.isNetworkAvailable(this)) {
            NoInternetActivity.startActivity(this)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (Utilities.getCurrentUser() != null) {
            // A null base context or a null language makes the !! throw.
            val wrap = MyContextWrapper.wrap(newBase!!, Utilities.getCurrentUser()?.language!!)
            super.attachBaseContext(wrap)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    protected fun replaceFragment(fragment: BaseFragment, containerId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // No back stack entry is recorded, so Back does not restore the replaced fragment.
        transaction.replace(containerId, fragment).commit()
    }


    fun replaceFragment(fragment: Fragment, containerId: Int, tag: String, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(containerId, fragment, tag)
        if (addToBackStack) {
            // A null name records an unnamed entry that Back pops to undo this replace.
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    protected fun addFragment(fragment: BaseFragment, containerId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        // add keeps fragments already in the container beneath the new one, and the back stack
        // entry lets Back remove it.
        transaction.add(containerId, fragment, "").commit()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Not cancelable, so the dialog closes only through the OK button, which runs action before
     * dismissing.
     */
    fun showDialog(message: String?, action: () -> Unit = {}) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    action()
                    dialog.dismiss()
                }

        builder.create().show()
    }

    fun subscribeOnError(viewModel: ViewModel) {
        // Throws ClassCastException when the view model is not a BaseViewModel.
        this.baseViewModel = viewModel as BaseViewModel
        disposables.add(this.baseViewModel.onErrorSubject
                .subscribe({
                    // An empty message, the default from handleFailure, shows the generic error text
                    if (it.isEmpty()) showToast(R.string.something_went_wrong)
                    // numeric messages are string resource ids
                    else if (TextUtils.isDigitsOnly(it))
                        showToast(it.toInt())
                    else showToast(it)
                }, {
                    // An error ends the subscription, so later error messages are not shown.
                    showToast(getString((R.string.something_went_wrong)))
                }))

        disposables.add(baseViewModel.loading
                .subscribe({
                    showLoader(it)
                }, {
                    // A failing loading stream hides the loader so it does not stay on screen.
                    showLoader(false)
                }))
    }

    fun showToast(message: Int) {
        // The loader is dismissed before the message, so a resource-id message also ends the
        // loading state on screen.
        if (dialog != null) dialog.dismiss()
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
    }


    private fun showLoader(showLoader: Boolean) {
        if (showLoader) {
            if (dialog != null)
                dialog.show()
        } else {
            if (dialog != null)
                dialog.dismiss()
        }
    }


    lateinit var dialog: Dialog

    protected fun initLoader() {
        dialog = Dialog(this)
        // No title and a transparent window background leave only the loader layout visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // inflate with a non-null root attaches the layout to that new RelativeLayout and returns
        // it, so the wrapper becomes the content view.
        dialog.setContentView(layoutInflater.inflate(R.layout.view_loader, RelativeLayout(this)))

    }


}
