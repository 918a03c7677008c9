/*
 * Hosts a NetworkMapView inside a FrameLayout that this fragment creates, re-inflating the layout
 * into it on configuration changes. The map is reset each time it is inflated and again on resume.
 */
package com.galnono.tarc.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galnono.tarc.R;
import com.galnono.tarc.view.NetworkMapView;

public class NetworkMapFragment extends BaseFragment {
   private NetworkMapView mapView;

   private void inflateLayout(LayoutInflater inflater, ViewGroup group) {
      // Emptied first because inflate attaches the layout to group; skipping this would leave the
      // old map beside the new one.
      group.removeAllViewsInLayout();
      this.setUpMap(inflater.inflate(R.layout.fragment_network_map, group));
   }

   private void setUpMap(View view) {
      this.mapView = (NetworkMapView)view.findViewById(R.id.vNetworkMap);
      this.mapView.reset();
   }

   public static NetworkMapFragment newInstance() {
      return new NetworkMapFragment();
   }

   @Override
   protected void handleConfigurationChanged(Configuration configuration) {
      LayoutInflater inflater = LayoutInflater.from(this.getActivity());
      this.inflateLayout(inflater, (ViewGroup)this.getView());
   }

   @Override
   protected void handleResume() {
      // getView() must be non-null here, so this relies on resume coming after onCreateView.
      NetworkMapView map = (NetworkMapView)this.getView().findViewById(R.id.vNetworkMap);
      if(map != null) {
         map.reset();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      FrameLayout layout = new FrameLayout(this.getActivity());
      this.inflateLayout(inflater, layout);
      return layout;
   }
}
