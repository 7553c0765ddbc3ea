/*
 * Collects registration or login input, picks an avatar and gender, and sends a User to
 * LoginViewModel. onCreate creates the view model and asynchronously fetches the push token,
 * onAttach captures the host callback, and onActivityCreated sets the default avatar and turns
 * both notification flags on. setListeners wires the mode toggle and buttons and subscribes to
 * userPublish, whose emission is forwarded to the host as a successful login. The fields
 * isRegister, isMale and token hold the form state that each submit reads.
 */
package com.priretor.blk.login

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.priretor.blk.R
import com.priretor.blk.base.BaseFragment
import com.priretor.blk.helpers.Constants
import com.priretor.blk.models.User
import com.priretor.instarep.helpers.SharedPreferencesHelper
import com.priretor.instarep.helpers.setVisible
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment(), ILoginInteraction {

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
    override fun getLayoutId() = R.layout.fragment_login


    // Assigned in onAttach only when the host implements ILoginInteraction, as LoginActivity does.
    private lateinit var loginInteraction: ILoginInteraction
    lateinit var viewModel: LoginViewModel
    // Stays empty until the Firebase token task succeeds, so a submit before that, or after a
    // failed fetch, sends an empty token.
    var token = ""

    // Set by the avatar clicks: odd-numbered avatars set true and even-numbered ones set false; it
    // is sent as 1 or 0.
    private var isMale = true
    // Starts in register mode; the toggle switches to login only when checkLogin is the checked
    // id.
    private var isRegister = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its subscriptions survive configuration
        // changes with it.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java).apply {
            subscribeOnError(this)
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            token = task.result.toString()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ILoginInteraction)
            loginInteraction = context
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initAvatars()
        initNotifications()
    }

    private fun initNotifications() {
        SharedPreferencesHelper.setBoolean(Constants.SharedPrefsKeys.NOTIFICATION, true, requireContext())
        SharedPreferencesHelper.setBoolean(Constants.SharedPrefsKeys.NOTIFICATION_ROOMS, true, requireContext())
    }

    override fun setListeners() {
        super.setListeners()

        // Any checked id other than checkLogin is treated as register.
        toggle.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId) {
                R.id.checkLogin -> {
                    isRegister = false
                    showLoginViews()
                }
                else -> {
                    isRegister = true
                    showRegisterViews()
                }
            }
        }

        txtBack.setOnClickListener {
            loginInteraction.onBackClicked()
        }

        txtRightAction.setOnClickListener {
            // The name is required only in register mode: registering with an empty name does
            // nothing, with no message. Email or phone and password are required in both modes.
            if ((isRegister && edtName.text.isNotEmpty()) || !isRegister) {
                if (edtEmailPhone.text.isEmpty() || edtPassword.text.isEmpty()) {
                    showDialog(getString(R.string.all_fields_required))
                    return@setOnClickListener
                }

                // The avatar name comes from imgChosen's tag set by setChosenImage; the name
                // field's text is sent even in login mode.
                viewModel.login(User(null, imgChosen.tag as String, null, edtEmailPhone.text.toString(), edtName.text.toString(), edtPassword.text.toString(), token, if (isMale) 1 else 0, Constants.General.EN), isRegister, context!!)
            }
        }
        observeOnUIUpdate()
    }

    private fun showRegisterViews() {
        txtHeader.text = getString(R.string.register)
        edtName.setVisible(true)
        rlAvatars.setVisible(true)
    }

    private fun showLoginViews() {
        txtHeader.text = getString(R.string.login)
        // INVISIBLE hides the views but keeps their layout space.
        edtName.visibility = View.INVISIBLE
        rlAvatars.visibility = View.INVISIBLE
    }

    private fun observeOnUIUpdate() {
        // Only the success path forwards to the host; the view model reports request failures
        // through handleFailure rather than by erroring this subject.
        disposables.add(viewModel.userPublish.subscribe({
            loginInteraction.onLoggedInSuccess()
        }, { throwable ->
            showDialog(throwable.localizedMessage + " ")
        }))
    }

    private fun initAvatars() {
        // The default selection is v1, matching the initial isMale value of true.
        setChosenImage(resources.getResourceEntryName(R.drawable.v1))
        imgAvatar1.setOnClickListener {
            isMale = true
            setChosenImage(resources.getResourceEntryName(R.drawable.v1))
        }
        imgAvatar2.setOnClickListener {
            isMale = false
            setChosenImage(resources.getResourceEntryName(R.drawable.v2))
        }
        imgAvatar3.setOnClickListener {
            isMale = true
            setChosenImage(resources.getResourceEntryName(R.drawable.v3))
        }
        imgAvatar4.setOnClickListener {
            isMale = false
            setChosenImage(resources.getResourceEntryName(R.drawable.v4))
        }
        imgAvatar5.setOnClickListener {
            isMale = true
            setChosenImage(resources.getResourceEntryName(R.drawable.v5))
        }
        imgAvatar6.setOnClickListener {
            isMale = false
            setChosenImage(resources.getResourceEntryName(R.drawable.v6))
        }
        imgAvatar7.setOnClickListener {
            isMale = true
            setChosenImage(resources.getResourceEntryName(R.drawable.v7))
        }
        imgAvatar8.setOnClickListener {
            isMale = false
            setChosenImage(resources.getResourceEntryName(R.drawable.v8))
        }
    }

    private fun setChosenImage(name: String) {
        // Resolves the drawable id from its entry name inside the package
        // Constants.General.APP_ID; the tag keeps the name so that submit can send it.
        imgChosen.setImageResource(resources.getIdentifier(name, "drawable", Constants.General.APP_ID))
        imgChosen.tag = name
    }

    override fun onBackClicked() {
        loginInteraction.onBackClicked()
    }

    override fun onLoggedInSuccess() {
        loginInteraction.onLoggedInSuccess()
    }
}
