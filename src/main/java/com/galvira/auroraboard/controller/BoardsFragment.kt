/*
 * Hosts two tabbed pages, gyms and walls, in a pager that cannot be swiped. The selected tab is
 * kept across visits by saving its key through AllServices. On creation, the saved key picks the
 * starting page. If no item has that key, the pager stays on the first page and the first page's
 * key is saved. After that, each page change saves the new key.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class BoardsFragment: Fragment() {

    private lateinit var tabLayout: TabLayout

    private lateinit var viewPager: ViewPager2

    /**
     * The order here sets both the tab order and the pager positions. Each item supplies a key, a
     * title resource and a fragment.
     */
    private val items: List<Item> by lazy {

        ArrayList<Item>().also {

            it.add(GymsItem())

            it.add(WallsItem())

        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val viewRoot = inflater.inflate(R.layout.fragment_boards, container, false)

        tabLayout = viewRoot.findViewById(R.id.tabs)

        viewPager = viewRoot.findViewById(R.id.view_pager)

        // With swiping off, pages change only through the tabs.
        viewPager.isUserInputEnabled = false

        viewPager.adapter = object : FragmentStateAdapter(this) {

            override fun getItemCount(): Int {

                return items.size

            }

            override fun createFragment(position: Int): Fragment {

                return items[position].fragment

            }

        }

        // Each tab takes its title from the item at the same position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->

            tab.text = requireContext().getString(items[position].titleResourceID)

        }.attach()

        // Set saved current position.

        val currentTabKey = AllServices.readBoardsSelectedTabKey()

        // indexOfFirst gives -1 when no item's key matches, which sends control to the fallback
        // below.
        val currentPosition = items.indexOfFirst { it.key == currentTabKey }

        if (currentPosition >= 0) {

            // Passing false jumps straight to the page with no scroll animation.
            viewPager.setCurrentItem(currentPosition, false)

        } else {

            AllServices.saveBoardsSelectedTabKey(items[0].key)

        }

        // Callback to be notified when the tab changes.

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            // Saves the key of each newly selected page, so the next creation opens on that page.
            override fun onPageSelected(position: Int) {

                AllServices.saveBoardsSelectedTabKey(items[position].key)

                super.onPageSelected(position)

            }

        })

        return viewRoot

    }

}
