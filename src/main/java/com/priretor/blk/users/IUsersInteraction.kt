/*
 * Callbacks a user list sends to its host: taps and emptiness.
 */
package com.priretor.blk.users

import com.priretor.blk.models.User

interface IUsersInteraction {

    fun onUserClicked(user: User)

    fun noData(isEmpty: Boolean)

}
