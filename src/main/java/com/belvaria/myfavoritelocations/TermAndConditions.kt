/*
 * Displays the terms and conditions layout full screen with no title or action bar, and
 * initializes Firebase for this context after the layout is set.
 */
package com.belvaria.myfavoritelocations

import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseApp

class TermAndConditions : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so fullScreen runs first.
        fullScreen()
        setContentView(R.layout.activity_term_and_conditions)
        FirebaseApp.initializeApp(/*context=*/this)
    }

    private fun fullScreen(){
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
    }

}
