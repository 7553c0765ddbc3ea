/*
 * Loads feeds a page at a time from the feeds service, adds each successful page to listFeeds and
 * emits on listFeedsObservable so observers can read the list again. Requests run on the io
 * scheduler, results are handled on the main thread, and each subscription is passed to
 * addDisposable.
 */
package com.priretor.blk.feeds

import com.priretor.blk.base.BaseViewModel
import com.priretor.blk.helpers.Constants
import com.priretor.blk.helpers.network.BaseResponse
import com.priretor.blk.models.Feed

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class FeedsViewModel: BaseViewModel() {

    // Emits after each page response has been handled
    var listFeedsObservable = PublishSubject.create<Boolean>()
    val listFeeds = ArrayList<Feed>()

    fun getFeeds() {
        showLoader(true)
        addDisposable(FeedsServiceAPI.create().getFeeds(page).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { result ->
                handleFeedsListingResponse(result)
            }, Consumer {
                handleFailure()
            }))
    }

    private fun handleFeedsListingResponse(result: BaseResponse<ArrayList<Feed>>) {
        showLoader(false)
        if(result.isSuccess()) {
            listFeeds.addAll(result.result)
            // page moves on only after a successful response, so after a failure the next getFeeds
            // asks for the same page again. A full page of 20 items keeps loadMore true; 12 items
            // sets it false.
            page++
            loadMore = result.result.size >= Constants.General.DEFAULT_PAGE_COUNT
        }
        else{
            handleFailure(result.defaultFailMessage)
        }
        listFeedsObservable.onNext(true)
    }

    fun addFeed(feed: Feed) {
        addDisposable(FeedsServiceAPI.create().addFeed(feed).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {}, Consumer {
                handleFailure()
            }))
    }

    override fun refresh() {
        super.refresh()

        listFeeds.clear()
        listFeedsObservable.onNext(true)
        getFeeds()
    }
}
