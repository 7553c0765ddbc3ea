/*
 * An empty interface, implemented by MessageActivity, which passes itself to MessageAdapter.
 */
package com.priretor.blk.message

interface IMessageInteraction {

}
