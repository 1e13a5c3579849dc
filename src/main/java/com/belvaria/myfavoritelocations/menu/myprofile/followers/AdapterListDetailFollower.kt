/*
 * Shows a list of ListLocations as rows with a Glide-loaded image and a name, and opens
 * DetailLocation when a row is tapped. The caller hands data in through setListData, and
 * RecyclerView then calls getItemCount, onCreateViewHolder and onBindViewHolder. The long-press
 * action goes to a FragmenRecyclertListDetailLocations built from the same idDetail. The tap
 * passes that idDetail on as the "id" extra.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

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
import com.belvaria.myfavoritelocations.extensions.getUser
import com.belvaria.myfavoritelocations.menu.list.DetailLocation
import com.belvaria.myfavoritelocations.models.ListLocations

class AdapterListDetailFollower(private val context: Context,var idDetail:String?) :
    RecyclerView.Adapter<AdapterListDetailFollower.MainViewHolder>() {

    var dataList: List<ListLocations> = ArrayList()
    /**
     * Built once with the idDetail value at construction, so assigning a new idDetail later does
     * not reach this instance.
     */
    var fragmentRecycler=FragmenRecyclertListDetailLocations(idDetail)

    fun setListData(data: List<ListLocations>){
        // Only the reference is swapped and nothing notifies RecyclerView, so the caller must
        // trigger a refresh for new rows to appear.
        dataList=data

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterListDetailFollower.MainViewHolder {
        val view= LayoutInflater.from(context).inflate(R.layout.item_list_detail_follower,parent,false)
        return MainViewHolder(view)
    }
    override fun getItemCount(): Int {
        // An empty list gives 0 rows, which is the same as returning dataList.size.
        return if(dataList.size>0){
            dataList.size
        }else{
            0
        }
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
       holder.bindView(dataList[position])
    }

    inner class MainViewHolder(view: View):RecyclerView.ViewHolder(view){
        fun bindView(list: ListLocations){
            Glide.with(context).load(list.imagen).into(itemView.findViewById<ImageView>(R.id.imageViewListLocations))
            val txtTittleDetail=itemView.findViewById<TextView>(R.id.txtTittleDetail)

            txtTittleDetail.text=list.nombre
            // Comparing user?.uid means a null user gives null, so a null idDetail would also
            // match and attach the listener.
            val user= getUser()
            //Only the owner gets the long-press dialog
            if (user?.uid == idDetail){
                itemView.setOnLongClickListener{
                   val id= list.id
                  // The id comes from the bound item captured in this closure, not from the
                  // current adapter position.
                  fragmentRecycler.alertDialog(context,id)

                    true
                }}

//Open LIST detail locations
            itemView.setOnClickListener{
                // adapterPosition is NO_POSITION while the row is removed or not yet laid out, and
                // indexing dataList with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                val context=it.context
                val intent=Intent(context,DetailLocation::class.java)
                // Values are read from dataList at the current position, so a row that has moved
                // still opens the right location.
                intent.putExtra("name",dataList[adapterPosition].nombre)
                intent.putExtra("idLocation",dataList[adapterPosition].id)
                intent.putExtra("id",idDetail)
                it.context.startActivity(intent)
            }

        }

    }

}
