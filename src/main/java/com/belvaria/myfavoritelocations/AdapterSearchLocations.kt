/*
 * Follows the same flow as AdapterSearch for ListLocations results. Glide loads each entry's
 * imagen into the row image, the title shows nombre, and a tap opens ActivityDetailUser. The list
 * passed to setListData is kept as it is, and both binding and the click handler read it by index.
 */
package com.belvaria.myfavoritelocations

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.models.ListLocations

class AdapterSearchLocations(private val context: Context): RecyclerView.Adapter<AdapterSearchLocations.MainViewHolder>(){
    var dataList: MutableList<ListLocations> = ArrayList()

    fun setListData(data: MutableList<ListLocations>){
        dataList = data
    }

    inner class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindView(list: ListLocations){
            // Glide is bound to the adapter's context, so the load follows that context's
            // lifecycle, and no error image is set here.
            Glide.with(context)
                .load(list.imagen)
                .into(itemView.findViewById<ImageView>(R.id.imageViewListLocations))
            itemView.findViewById<TextView>(R.id.txtTittleDetail).text = list.nombre
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // The position is read when the row is tapped rather than captured in
                    // bindView, so a row recycled to another entry opens the entry it shows now.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val context = v!!.context

                    val intent = Intent(context, ActivityDetailUser::class.java)
                    intent.putExtra("name", dataList[adapterPosition].nombre)
                    intent.putExtra("idUser", dataList[adapterPosition].idUser)
                    intent.putExtra("id", dataList[adapterPosition].id)
                    v.context.startActivity(intent)
                    dataList.clear()
                    notifyDataSetChanged()

                }
            })
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_detail_follower, parent, false)
        return MainViewHolder(view)
    }

    override fun getItemCount(): Int {
        if (dataList.size > 0){
            return dataList.size
        }else{
            return 0
        }
    }

    /**
     * Called for each visible position from 0 up to getItemCount; the element is fetched again
     * here so bindView sees the current list contents.
     */
    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        var listSearch = dataList[position]
        holder.bindView(listSearch)
    }

}
