/*
 * Callbacks through which the login screen reports success or a back press to its host.
 */
package com.priretor.blk.login

interface ILoginInteraction {
    fun onLoggedInSuccess()
    fun onBackClicked()
}
