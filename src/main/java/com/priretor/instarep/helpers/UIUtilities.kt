/*
 * Extension helpers that inflate a layout without attaching it to its parent and show or hide a
 * view.
 */
package com.priretor.instarep.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)

fun View.setVisible(visible: Boolean) {
    // Hiding uses GONE, so the view also gives up its space in the layout.
    visibility = if(visible) View.VISIBLE else View.GONE
}
