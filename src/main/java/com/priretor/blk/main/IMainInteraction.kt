/*
 * Declares the calls a screen can make back to the main screen.
 */
package com.priretor.blk.main

interface IMainInteraction {
    fun selectBottomViewItem(id : Int)
    fun logout()
    fun onBackClicked()
    fun showAdAndStartConversation(userId : String)
}
