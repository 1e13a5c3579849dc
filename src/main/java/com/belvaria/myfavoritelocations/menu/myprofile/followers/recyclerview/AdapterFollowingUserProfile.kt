/*
 * Shows followed users in a RecyclerView. setListData swaps in the list, onCreateViewHolder
 * inflates each row from item_follower_user, and onBindViewHolder hands the item at that position
 * to MainViewHolder.bindView. Binding loads the photo with Glide, falling back to a drawable on
 * error, fills in name and alias, and sets a click that opens ActivityDetailUser for that user.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers.recyclerview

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
import com.belvaria.myfavoritelocations.models.ListFollowingUser

class AdapterFollowingUserProfile(
    private val context: Context,
) : RecyclerView.Adapter<AdapterFollowingUserProfile.MainViewHolder>() {

    var dataList: List<ListFollowingUser> = ArrayList()

    /**
     * Stores the given list reference as is, so later changes made to that same list are seen
     * here.
     */
    fun setListData(data: List<ListFollowingUser>){
        dataList = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val cellForRow = layoutInflater.inflate(R.layout.item_follower_user, parent, false)
        return MainViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        // An empty list yields 0, the same as its size, so both branches give dataList.size.
        return if (dataList.isNotEmpty()){
            dataList.size
        }else{
            0
        }
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val data = dataList[position]
        holder.bindView(list = data)
    }

    inner class MainViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        fun bindView(list: ListFollowingUser){

            Glide.with(context)
                .load(list.foto)
                .error(R.drawable.ic_image_search_settings_profile)
                .into(itemView.findViewById<ImageView>(R.id.imageViewFollow))

            val textViewName: TextView = itemView.findViewById(R.id.textViewNameFollowers)
            val textViewAlias: TextView = itemView.findViewById(R.id.textViewAliasFollowers)

            textViewName.text = list.nombre
            textViewAlias.text = list.alias

            itemView.setOnClickListener {
                // While the holder is being removed, or its data is invalidated, adapterPosition
                // is NO_POSITION (-1), and indexing dataList with it would throw, so the click is
                // ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val intent = Intent(it.context, ActivityDetailUser::class.java)
                // The row's position is read at click time instead of using the bound item, so the
                // extras follow the row if items moved after binding.
                intent.putExtra("name", dataList[adapterPosition].nombre)
                intent.putExtra("id", dataList[adapterPosition].id)
                // The same id is sent under both the "id" and "idUser" keys.
                intent.putExtra("idUser", dataList[adapterPosition].id)
                it.context.startActivity(intent)

            }

        }

    }

}
