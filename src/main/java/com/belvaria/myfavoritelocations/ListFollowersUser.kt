/*
 * Shows two tabs, followers and followeds, for the user whose idUser arrives in the starting
 * intent. It hands that id to an AdapterListFollowersUser, which is set on a ViewPager linked to a
 * TabLayout.
 */
package com.belvaria.myfavoritelocations

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class ListFollowersUser : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_followers_user)

        initTabLayout(getIdUser())
        supportActionBar?.hide()
    }

    private fun getIdUser(): String?{
        var idUser: String?
        idUser = if (intent.extras != null){
            val bundle = intent.extras
            bundle!!.getString("idUser")
        }else{
            ""
        }
        return idUser
    }

    fun initTabLayout(idUser: String?){
        val adapter = AdapterListFollowersUser(supportFragmentManager, idUser.toString())
        adapter.title = arrayListOf(getString(R.string.title_followers), getString(R.string.title_followeds))
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager?.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout?.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }
}
