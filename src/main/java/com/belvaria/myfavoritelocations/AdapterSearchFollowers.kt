/*
 * Lists ListSearchFollowers people found by a search, one row per person with photo, name and
 * alias, built from item_follower_user. Data comes in through setListData and goes through
 * onBindViewHolder into bindView. A tap sends the person's name and id to ActivityDetailUser, then
 * clears the list and redraws the empty view.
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
import com.belvaria.myfavoritelocations.models.ListSearchFollowers

class AdapterSearchFollowers(private val context: Context) : RecyclerView.Adapter<AdapterSearchFollowers.MainViewHolder>(){
    var dataList: MutableList<ListSearchFollowers> = ArrayList()
    fun setListData(data: MutableList<ListSearchFollowers>){
        dataList = data
    }

    inner class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindView(list: ListSearchFollowers){
            // When the photo fails to load, the row shows the ic_image_search_settings_profile
            // drawable instead.
            Glide.with(context)
                .load(list.foto)
                .error(R.drawable.ic_image_search_settings_profile)
                .into(itemView.findViewById<ImageView>(R.id.imageViewFollow))
            itemView.findViewById<TextView>(R.id.textViewNameFollowers).text = list.nombre
            itemView.findViewById<TextView>(R.id.textViewAliasFollowers).text = list.alias
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val context = v!!.context

                    val intent = Intent(context, ActivityDetailUser::class.java)
                    // Here both the "id" and "idUser" extras are filled from the same id field.
                    intent.putExtra("name", dataList[adapterPosition].nombre)
                    intent.putExtra("id", dataList[adapterPosition].id)
                    intent.putExtra("idUser", dataList[adapterPosition].id)
                    v.context.startActivity(intent)
                    // Clearing after startActivity empties the shared list, and
                    // notifyDataSetChanged is needed so RecyclerView asks getItemCount again and
                    // drops the rows that are now gone.
                    dataList.clear()
                    notifyDataSetChanged()
                }

            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_follower_user, parent, false)
        return MainViewHolder(view)
    }

    /**
     * Same result as dataList.size, and an empty list yields 0 either way.
     */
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
