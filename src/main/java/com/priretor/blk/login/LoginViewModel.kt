/*
 * Sends the login or registration request, stores the returned user and notifies the fragment
 * through userPublish. The network call runs on the io scheduler and its result is handled on the
 * main thread; a non-success status or an error goes to handleFailure instead.
 */
package com.priretor.blk.login

import android.content.Context
import com.priretor.blk.R
import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {

    /**
     * A PublishSubject does not replay, so only observers subscribed at the time of emission
     * receive the logged-in user.
     */
    var userPublish: PublishSubject<User> = PublishSubject.create()

    fun login(user: User, isRegister: Boolean, context: Context) {
        showLoader(true)
        LoginServiceAPI.create()
            .login(user)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                handleLoginResponse(response)
            }, {
                // The server's refusal is reported as a duplicate email when registering, or as an
                // unknown email when logging in; a transport or parse error as the generic error.
                val message = if (it !is HttpException) ""
                    else if (isRegister) context.getString(R.string.email_exists) else context.getString(R.string.no_user_with_email)
                handleFailure(message)
            }).apply {
                // Registered with the base view model so the subscription can be disposed with it.
                addDisposable(this)
            }
    }

    private fun handleLoginResponse(baseResponse: BaseResponse<User>) {
        if (baseResponse.isSuccess()) {
            // Persisting under USER_KEY is what lets LoginActivity skip the login screen on the
            // next start.
            ModelPreferencesManager.put(baseResponse.result, Constants.SharedPrefsKeys.USER_KEY);
            userPublish.onNext(baseResponse.result)
        } else {
            handleFailure(baseResponse.defaultFailMessage)
        }
        // The loader is hidden after both success and a non-success status.
        showLoader(false)
    }

}
