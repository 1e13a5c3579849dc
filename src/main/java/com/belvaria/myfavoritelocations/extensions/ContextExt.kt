/*
 * Toast and fragment-navigation shortcuts; showFragment replaces the container's fragment, and
 * goBack pops what it pushed.
 */
package com.belvaria.myfavoritelocations.extensions

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Context.shortToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Context.shortToastShort(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun FragmentActivity.showFragment(fragment: Fragment, container: Int, addToBackStack: Boolean = false) {
    val transaction = supportFragmentManager.beginTransaction()
    // Only when addToBackStack is true can goBack undo this replace; the entry is named by the
    // fragment's tag.
    if (addToBackStack) transaction.addToBackStack(fragment.tag)
    transaction.replace(container, fragment).commitAllowingStateLoss()
}

fun FragmentActivity.goBack() = supportFragmentManager.popBackStack()
