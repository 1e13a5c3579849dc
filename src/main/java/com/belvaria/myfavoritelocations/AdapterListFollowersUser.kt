/*
 * Supplies a two-page pager for one user's followers and following lists, both built from the same
 * id, with optional tab titles.
 */
package com.belvaria.myfavoritelocations

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRecyclerListFollowers
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentRecyclerListFollowing

/**
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the visible page's fragment reaches the resumed
 * state.
 */
class AdapterListFollowersUser(fragmentManager: FragmentManager, var id: String) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * When set, it needs an entry for indexes 0 and 1, one for each tab.
     */
    var title : ArrayList<String>? = null
    private val tabCount = 2

    override fun getItem(position: Int): Fragment {
        // Position 0 gives the followers list, and any other position, in practice 1, gives the
        // following list.
        return   if (position == 0){
            FragmentRecyclerListFollowers(id)
        }else{
            FragmentRecyclerListFollowing(id)
        }
    }

    override fun getCount(): Int {
        return tabCount
    }

    /**
     * With no titles set, each tab gets an empty string.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if(title != null){
            title!![position]
        }else{
            ""
        }

    }


}
