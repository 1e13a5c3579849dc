/*
 * Shows a single screen that inflates its layout and fills its one TextView with a fixed version
 * string each time the view is created.
 */
package com.belvaria.myfavoritelocations.menu.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.belvaria.myfavoritelocations.R

class FragmentInfoApp : Fragment() {
    /**
     * Assigned in onCreateView before it is used.
     */
    lateinit var textViewInfoApp: TextView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val vista = inflater.inflate(R.layout.fragment_info_app, container, false)
        textViewInfoApp = vista.findViewById(R.id.textViewInfoApp)
        textViewInfoApp.text = "Versión 1.0.13"
        return vista
    }
}
