/*
 * Callbacks that receive the Feed acted on, plus noData, which says whether data is missing.
 */
package com.priretor.blk.feeds

import com.priretor.blk.models.Feed

interface IFeedsInteraction {
    fun onImageClicked(feed: Feed)
    fun onMessageUser(feed: Feed)
    fun onFeedUp(feed: Feed)
    fun onFeedDown(feed: Feed)

    fun noData(showNoData: Boolean)
}
