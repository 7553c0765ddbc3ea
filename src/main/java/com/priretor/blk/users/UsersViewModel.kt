/*
 * Loads the latest users page by page from the web service into an in-memory list, and uploads a
 * user image whose name is then saved as the stored current user's avatar. Requests run on the IO
 * scheduler and their results are handled on the main thread. Each subscription is registered
 * through addDisposable. Observers learn of list changes only through listUsersObservable.
 */
package com.priretor.blk.users

import android.content.Context
import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.ModelPreferencesManager
import com.priretor.blk.helpers.Utilities
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.Image
import com.priretor.blk.models.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class UsersViewModel : BaseViewModel() {
    /**
     * Emits true after every load result, success or failure, and after refresh empties the list,
     * so observers re-read listUsers.
     */
    var listUsersObservable : PublishSubject<Boolean> = PublishSubject.create()
    val listUsers : ArrayList<User> = arrayListOf()

    fun getLatestUsers() {
        showLoader(true)
        val disposable = UsersServiceAPI.create().getLatestUsers(page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({response -> handleUsersResponse(response)
        }, {handleFailure()})
        addDisposable(disposable)
    }

    private fun handleUsersResponse(response: BaseResponse<ArrayList<User>>) {
        showLoader(false)
        if(response.isSuccess()){
            listUsers.addAll(response.result)
            // The page advances only on success, so the next call after a failure asks for the
            // same page again.
            page += 1
            // With a page size of 20, a result of 20 users keeps loadMore true and a result of 12
            // turns it false.
            loadMore = response.result.size >= Constants.General.DEFAULT_PAGE_COUNT
        } else {
            handleFailure(response.defaultFailMessage)
        }
        listUsersObservable.onNext(true)
    }

    override fun refresh() {
        super.refresh()
        // Emitting right after clearing lets the view empty at once instead of showing stale rows
        // while the request runs.
        listUsers.clear()
        listUsersObservable.onNext(true)
        getLatestUsers()
    }

    fun uploadImage(context : Context, image : Image) {
        // For user id 42 this gives "user_42.png", and the same name is stored as the avatar on
        // success.
        image.img_name = "user_" + image.user_id + ".png"
        val disposable = UsersServiceAPI.create().uploadImage(image)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({handleImageResponse(image.img_name)
        }, {handleFailure()})

        addDisposable(disposable)
    }

    private fun handleImageResponse(imgName : String) {
        val currentUser = Utilities.getCurrentUser()
        // If no current user is stored, the upload still happens but no avatar name is saved.
        if(currentUser != null) {
            currentUser.avatar = imgName
            ModelPreferencesManager.put(currentUser, Constants.SharedPrefsKeys.USER_KEY)
        }
    }

}
