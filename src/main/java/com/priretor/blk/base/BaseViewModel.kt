package com.priretor.blk.base

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Base class for ViewModels
 */
open class BaseViewModel : ViewModel() {

    /**
     * Composite disposable options to add multiple reactive calls
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Rx subjects for handling loader and error
     */
    var onErrorSubject: PublishSubject<String> = PublishSubject.create()
    /**
     * PublishSubject keeps no last value, so a subscriber added later misses earlier loader
     * states.
     */
    var loading: PublishSubject<Boolean> = PublishSubject.create()

    var page  = 1
    var loadMore = true

    /**
     * Helper method for adding the disposables to composite disposable
     */
    protected fun addDisposable(disposable: Disposable) {
        // Everything added here is disposed together when the view model is cleared.
        compositeDisposable.add(disposable)
    }

    /**
     * Dispose the reactive calls
     */
    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    /**
     * Handle failure
     * @param message message that is to be displayed in toast
     */
    protected fun handleFailure(message: String = "") {
        // Hides the loader before emitting so listeners never see an error while still loading.
        showLoader(false)
        // An empty message tells the fragment to show its generic error text.
        onErrorSubject.onNext(message)
    }

    protected fun showLoader(showLoader: Boolean) {
        loading.onNext(showLoader)
    }

    open fun refresh() {
        // Resets paging to the first page and allows loading more, so the next fetch starts over.
        page = 1
        loadMore = true
    }
}
