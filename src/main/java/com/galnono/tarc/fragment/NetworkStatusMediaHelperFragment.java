/*
 * Reuses the node list screen as a streams-only view. After the parent wires everything, it swaps
 * in a one-label pager, hides both sort arrows and removes row clicks, so the list cannot be
 * re-sorted or used to open node status screens.
 */
package com.galnono.tarc.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.galnono.tarc.R;

import unnamed.TitlePagerAdapter;

public class NetworkStatusMediaHelperFragment extends NetworkStatusFragment {
   protected String[] mediaSortLabels = new String[]{"Streams"};

   public static NetworkStatusMediaHelperFragment newInstance() {
      return new NetworkStatusMediaHelperFragment();
   }

   @Override
   protected void initViews() {
      // Set before super.initViews so the inherited four-label pager is asked to select index 1,
      // the "Streams" position, which sets the filter mode. Because the field is static, this
      // value stays set for later instances too.
      selectedPage = 1;
      super.initViews();
      View view = this.getView();
      if(view != null) {
         // The single-label adapter only changes the title shown; the filter mode already chosen
         // stays in place.
         TitlePagerAdapter pagerAdapter = new TitlePagerAdapter(this.getActivity(), this.mediaSortLabels);
         ViewPager pager = (ViewPager)view.findViewById(R.id.vpNodeListSort);
         if(pager != null) {
            pager.setAdapter(pagerAdapter);
         }

         ImageView leftArrow = (ImageView)view.findViewById(R.id.ivSortArrowLeft);
         if(leftArrow != null) {
            // INVISIBLE, so the arrows vanish but keep their space.
            leftArrow.setVisibility(View.INVISIBLE);
         }

         ImageView rightArrow = (ImageView)view.findViewById(R.id.ivSortArrowRight);
         if(rightArrow != null) {
            rightArrow.setVisibility(View.INVISIBLE);
         }

         DynamicListView listView = (DynamicListView)view.findViewById(R.id.lvNetworkNodes);
         if(listView != null) {
            // Clearing the listener stops taps from opening the node status screen, while the row
            // actions set by the parent still work.
            listView.setOnItemClickListener(null);
         }
      }

   }
}
