package com.belvaria.myfavoritelocations.maps

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.R
import java.net.URL

//es el que renderiza la imagen y el titulo en el mapa google
class CustomInfoWindowForGoogleMap(context: Context) : GoogleMap.InfoWindowAdapter {
    var nombre:String? = null
    var user = FirebaseAuth.getInstance().currentUser
    var database = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
    var mContext = context
    /**
     * One inflated view is reused for every marker, so each render overwrites the previous
     * marker's text and image.
     */
    var mWindow = (context as Activity).layoutInflater.inflate(R.layout.window_info_map, null)


    private fun renderWindowText(marker: Marker, view: View) {
        val tvTitle = view.findViewById<TextView>(R.id.title)
        this.nombre = tvTitle.toString()
        val tvSnippet = view.findViewById<TextView>(R.id.snippet)
        val imageView = view.findViewById<ImageView>(R.id.imageViewInfoWindow)

        tvTitle.text = marker.title
        // el snippet del marcador contiene la URL de la imagen, o un texto que se muestra tal cual
        val snippet: String = marker.snippet
        val isImage = URLUtil.isValidUrl(snippet)
        tvSnippet.text = snippet
        tvSnippet.visibility = if (isImage) View.GONE else View.VISIBLE
        if (!isImage) return
        Glide.with(mContext).load(snippet).into(imageView)

        // A download starts only when count is 1. doInBackground then clears flag and raises
        // count, and count returns to 1 once the download has finished.
        if(count == 1){
            flag = true
        }
        if (flag == true){
            DownloadImageFromInternet(imageView, marker).execute(snippet)
        }
    }


    var flag = true
    var count = 1
    /**
     * Fetches the snippet URL off the main thread; any failure yields null, which clears the
     * ImageView.
     */
    private inner class DownloadImageFromInternet(var imageView : ImageView, var marker: Marker) : AsyncTask<String, Void, Bitmap?>() {
        override fun doInBackground(vararg urls: String?): Bitmap? {
            flag = false
            count++
            val imageURL = urls[0]
            var bimage: Bitmap? = null
            try {
                Log.e("AsyncTask","inicio")
                URL(imageURL).openStream().use { `in` -> bimage = BitmapFactory.decodeStream(`in`) }
            }catch (e: Exception){
                Log.e("Error Message", e.message.toString())
                e.printStackTrace()
            }

            return bimage
        }

        override fun onPostExecute(result: Bitmap?) {
            Log.e("AsyncTask","" + result?.width)
            imageView.setImageBitmap(result)
            // vuelve a mostrar la ventana para que aparezca la imagen descargada
            if (marker.isInfoWindowShown) {
                Log.e("postdelayed","entro")
                marker.hideInfoWindow()
                marker.showInfoWindow()
            }
            // Reset after showInfoWindow, so a render from that call finds count 2 and starts
            // no second download.
            count = 1
        }
    }


    override fun getInfoContents(marker: Marker): View {
        renderWindowText(marker, mWindow)
        return mWindow
    }

    /**
     * A non-null view here is used as the whole window, so getInfoContents is not consulted.
     */
    override fun getInfoWindow(marker: Marker): View? {
        renderWindowText(marker, mWindow)
        return mWindow
    }
}
