/*
 * Shortcuts that set a view's visibility.
 */
package com.belvaria.myfavoritelocations.extensions

import android.view.View

fun View.visible() {
    this.visibility = View.VISIBLE
}
fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

/**
 * Both forms compile to a static method taking a View, so JvmName avoids a JVM signature clash.
 */
@JvmName("visibleView")
fun visible(view: View) = view.visible()

@JvmName("goneView")
fun gone(view: View) = view.gone()
