package com.priretor.blk.base

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.priretor.blk.R
import io.reactivex.disposables.CompositeDisposable

/**
 * Base fragment class that contains the common methods and the stuff like showing/hiding the loader, error handling
 */
abstract class BaseFragment : Fragment() {

    lateinit var baseViewModel: BaseViewModel
    lateinit var dialog: Dialog

    /**
     * Subscriptions to the view model's subjects; the view model may be the activity's and outlive
     * this fragment, so they are disposed when this fragment is destroyed.
     */
    protected val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * The activity hosting this fragment.
     */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    /**
     * Inflated in onCreateView without attaching to the container.
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(getLayoutId(), container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initLoader()
        setListeners()
    }

    fun subscribeOnError(viewModel: ViewModel) {
        // Throws ClassCastException unless the view model extends BaseViewModel.
        baseViewModel = viewModel  as BaseViewModel
        disposables.add(baseViewModel.onErrorSubject.subscribe(
            {
                // Numeric messages are string resource ids
                if (it.isNotEmpty() && TextUtils.isDigitsOnly(it))
                    // A digits-only message is taken as a string resource id, so a plain numeric
                    // error text like "404" would be looked up as a resource instead of shown.
                    showToast(it.toInt())
                else showToast(it)
            },
            { showToast(getString(R.string.something_went_wrong)) }
        ))

        // An error on the loading stream hides the loader rather than leaving it stuck on screen.
        disposables.add(baseViewModel.loading.subscribe({ showLoader(it) }, { showLoader(false) }))
    }

    private fun showLoader(showLoader: Boolean) {
        if (showLoader) {
            dialog.show()
        }
        else dialog.dismiss()
    }

    /**
     * Initialize the loader
     */
    private fun initLoader() {
        // Built in onActivityCreated, so the loader is only usable after that point; a loading or
        // error event arriving earlier hits an uninitialized lateinit dialog and throws.
        dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A throwaway RelativeLayout is passed as parent so layout params in the loader XML are
        // honoured.
        val layoutView = layoutInflater.inflate(R.layout.view_loader, RelativeLayout(context))
        dialog.setContentView(layoutView)
    }

    /**
     * A common method for initializing the listeners for the view
     */
    open fun setListeners() { }

    open fun refreshList() { }

    open fun startChat(userId: String?) { }
    /**
     * Shows a dialog
     * @param message message to be displayed
     * @param action lambda function to be executed on OK click
     */
    fun showDialog(message: String?, action: () -> Unit = {} ) {
        val ctx = context!!
        // Not cancelable, so the user can only leave through the buttons and the chosen action
        // always runs.
        val builder = AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert).setMessage(message).setCancelable(false)
        builder.setPositiveButton(ctx.getString(R.string.ok)) { dialog, _ ->
            action()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Shows a dialog
     * @param message message to be displayed
     * @param actionOk lambda function to be executed on OK click
     * @param actionCancel lambda function to be executed on Cancel click
     */
    fun showDialogWithCancel(message: String?, actionOk: () -> Unit = {}, actionCancel: () -> Unit = {} ) {
        val ctx = context!!
        val builder = AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert).setMessage(message).setCancelable(false)
        // The cancel button runs actionCancel; back and outside taps are disabled, so they never
        // reach either action.
        builder.setNegativeButton(ctx.getString(R.string.cancel)) { dialog, _ ->
            actionCancel()
            dialog.dismiss()
        }
        builder.setPositiveButton(ctx.getString(R.string.ok)) { dialog, _ ->
            actionOk()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Shows a toast
     * @param message message to be displayed
     */
    fun showToast(message: String) {
        // Any toast also hides the loader, so an error always ends the loading state.
        showLoader(false)
            // An empty message, the default from handleFailure, falls back to the generic error
            // text.
            if (message.isEmpty())
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(messageId: Int) {
        dialog.dismiss()
        Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Makes the dialog's window match parent
     */
    fun setDialogWidth(dialog: Dialog?) {
        val wmlp = WindowManager.LayoutParams()
        // Starts from the current window attributes so only width and height change.
        wmlp.copyFrom(dialog?.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT

        dialog?.window?.attributes = wmlp
    }
}
