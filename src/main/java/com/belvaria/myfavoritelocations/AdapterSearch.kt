/*
 * Shows a list of ListLocations entries as image-and-title rows in a RecyclerView, and each row
 * opens ActivityDetailUser for its entry. setListData hands in the list, getItemCount and
 * onBindViewHolder read it, and onCreateViewHolder builds each row from item_list_detail_follower.
 * A tap passes the entry's name, id and idUser as extras and starts that screen, then empties the
 * list and refreshes, so the rows vanish once a result is chosen.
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

class AdapterSearch (private val context: Context) : RecyclerView.Adapter<AdapterSearch.MainViewHolder>(){
    /**
     * Holds the very list passed to setListData, not a copy, so clearing it on a tap also empties
     * the caller's list.
     */
    var dataList: MutableList<ListLocations> = ArrayList()
    fun setListData(data: MutableList<ListLocations>){
        dataList = data
    }

    inner class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindView(list: ListLocations){
            Glide.with(context)
                .load(list.imagen)
                .into(itemView.findViewById<ImageView>(R.id.imageViewListLocations))
            itemView.findViewById<TextView>(R.id.txtTittleDetail).text = list.nombre
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // Skips taps on a row that has lost its place in the adapter, for example
                    // right after the list was cleared, which would otherwise index dataList with
                    // -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val context = v!!.context

                    val intent = Intent(context, ActivityDetailUser::class.java)
                    intent.putExtra("name", dataList[adapterPosition].nombre)
                    intent.putExtra("id", dataList[adapterPosition].id)
                    intent.putExtra("idUser", dataList[adapterPosition].idUser)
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

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        var listSearch = dataList[position]
        holder.bindView(listSearch)
    }


}
