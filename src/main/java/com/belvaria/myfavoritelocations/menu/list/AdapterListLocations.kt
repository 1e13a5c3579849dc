/*
 * Binds a list of ListLocations into RecyclerView rows, showing each entry's two images through
 * Glide along with its text fields, and opens ActivityDetailUser when a row is tapped. setListData
 * replaces dataList by reference. The count, bind and click paths all read that field, so a tap
 * uses whatever list is current at click time. MainViewHolder is an inner class so it can reach
 * the adapter's context and dataList.
 */
package com.belvaria.myfavoritelocations.menu.list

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
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.models.ListLocations

class AdapterListLocations(private val context: Context) : RecyclerView.Adapter<AdapterListLocations.MainViewHolder>() {
    var dataList: List<ListLocations> = ArrayList()
    fun setListData(data: List<ListLocations>) {
        dataList = data
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_list_home_user, parent, false)
        return MainViewHolder(view)
    }

    /**
     * Returns the list size; the else branch only runs for an empty list, giving 0 rows.
     */
    public override fun getItemCount(): Int {
        return if (dataList.size > 0) {
            dataList.size
        } else {
            0
        }
    }

    public override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        holder.bindView(dataList[position])
    }


    inner class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(list: ListLocations) {
            Glide.with(context).load(list.imagen).into(itemView.findViewById<ImageView>(R.id.imageViewListLocations))
            itemView.findViewById<TextView>(R.id.txtTittle).text = list.nombre
            itemView.findViewById<TextView>(R.id.txtDescription).text = list.descripcion
            itemView.findViewById<TextView>(R.id.txtDate).text = list.fecha
            Glide.with(context).load(list.foto).into(itemView.findViewById<ImageView>(R.id.imageViewUserPhoto))
            itemView.findViewById<TextView>(R.id.txtAlias).text = list.alias

            // A new listener is set on every bind, replacing the one from the row's previous item.
            this.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // NO_POSITION means the row is no longer tied to an item, such as after
                    // removal, so the tap is ignored instead of indexing dataList with -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val intent = Intent(v.context, ActivityDetailUser::class.java)
                    intent.putExtra("id", dataList[adapterPosition].id)
                    intent.putExtra("idUser", dataList[adapterPosition].idUser)

                    v.context.startActivity(intent)
                }
            })

        }
    }
}
