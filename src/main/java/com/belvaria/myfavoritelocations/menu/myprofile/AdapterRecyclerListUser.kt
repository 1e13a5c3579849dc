/*
 * Displays a user's saved locations in a RecyclerView, with each row showing an image loaded by
 * Glide plus title, description and date. The caller hands over a list through setListData, and
 * RecyclerView then pulls rows through getItemCount, onCreateViewHolder and onBindViewHolder. A
 * tap opens DetailLocation with the item's fields as extras. A long press hands the item id to a
 * fragment's alertDialog.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.menu.list.DetailLocation
import com.belvaria.myfavoritelocations.models.ListLocations

class AdapterRecyclerListUser(val context: Context): RecyclerView.Adapter<AdapterRecyclerListUser.MainViewHolder>(){

    var dataList: List<ListLocations> = arrayListOf<ListLocations>()
    /**
     * A new instance created by the adapter itself rather than passed in; it is used only to call
     * alertDialog on long press.
     */
    var fragmentRecycler = FragmentRecyclerListUser()

    fun setListData(data: List<ListLocations>){
        // Only swaps the reference and never notifies, so the caller must notify the adapter
        // before the rows redraw.
        dataList = data
    }

    inner class MainViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bindView(list: ListLocations){
            // Glide loads the image asynchronously, so the text fields are set before the picture
            // appears.
            Glide.with(context).load(list.imagen).into(itemView.findViewById<ImageView>(R.id.imageViewListLocations))
            itemView.findViewById<TextView>(R.id.txtTittle).text = list.nombre
            itemView.findViewById<TextView>(R.id.txtDescription).text = list.descripcion
            itemView.findViewById<TextView>(R.id.txtDate).text = list.fecha

            // Uses the item captured at bind time; returning true consumes the long press so the
            // click listener does not also fire.
            itemView.setOnLongClickListener {
                val id = list.id
                fragmentRecycler.alertDialog(context, id)
                true
            }

            itemView.setOnClickListener{
                // While a row is being removed or laid out, adapterPosition is NO_POSITION (-1),
                // and indexing dataList with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val intent = Intent(it.context, DetailLocation::class.java)
                // Unlike the long press, the click re-reads dataList at the current position, so
                // it reflects the list as it stands when tapped.
                intent.putExtra("name", dataList[adapterPosition].nombre)
                intent.putExtra("descripcion", dataList[adapterPosition].descripcion)
                intent.putExtra("foto", dataList[adapterPosition].imagen)
                intent.putExtra("id", dataList[adapterPosition].id)
                it.context.startActivity(intent)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_list_locations_user,parent, false)
        return  MainViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 rows, and any other size is returned unchanged.
        return if (dataList.size > 0){
            dataList.size
        } else 0
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val list = dataList[position]
        holder.bindView(list)
    }

}
