/*
 * Shows network load as a graph with fixed bounds, two percentage labels and an animated list of
 * activity reports. The graph's two series come from the hosting MainActivity. onCreateView wraps
 * the layout in a FrameLayout that this fragment owns, so handleConfigurationChanged can empty and
 * re-inflate the same container. Each inflation re-adds the series and builds a new adapter.
 * Callers push data in through showLoadValues and addActivity.
 */
package com.galnono.tarc.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.ReportCollection;

import unnamed.NetworkReportAdapter;

public class NetworkLoadFragment extends BaseFragment {
   private NetworkReportAdapter activityAdapter;

   /**
    * inflate with a root attaches the new layout to group, so the container is emptied first;
    * otherwise each configuration change would stack another copy.
    */
   private void inflateLayout(LayoutInflater inflater, ViewGroup group) {
      group.removeAllViewsInLayout();
      this.setUpViews(inflater.inflate(R.layout.fragment_network_load, group));
   }

   private void setUpViews(View view) {
      GraphView graph = (GraphView)view.findViewById(R.id.gvNetworkUtilization);
      this.configureGraph(graph);
      this.bindGraphData(graph);
      // A new adapter is made on every inflation, so addActivity always feeds the list of the
      // latest layout.
      this.activityAdapter = new NetworkReportAdapter(this.getActivity());
      ((DynamicListView)view.findViewById(R.id.lvNetworkActivity)).setAdapter(this.activityAdapter);
   }

   private void configureGraph(GraphView graph) {
      int gridColor = this.getResources().getColor(R.color.light_gray);
      // Manual bounds keep the viewport at a 60-wide x range and a 0 to 100 y range, instead of
      // rescaling to the data.
      graph.getViewport().setXAxisBoundsManual(true);
      graph.getViewport().setMinX(0.0D);
      graph.getViewport().setMaxX(60.0D);
      graph.getViewport().setYAxisBoundsManual(true);
      graph.getViewport().setMinY(0.0D);
      graph.getViewport().setMaxY(100.0D);
      graph.getGridLabelRenderer().setGridColor(gridColor);
      graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
      graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
   }

   private void bindGraphData(GraphView graph) {
      // The cast requires the host activity to be a MainActivity; any other host throws
      // ClassCastException.
      graph.addSeries(((MainActivity)this.getActivity()).getLoadHistory());
      graph.addSeries(((MainActivity)this.getActivity()).getLoadSeries());
   }

   public static NetworkLoadFragment newInstance() {
      return new NetworkLoadFragment();
   }

   /**
    * Does nothing while no view exists. For example, load 42 and average 37 show "42%" and "37%",
    * since %% prints a literal percent sign.
    */
   public void showLoadValues(int load, int average) {
      View view = this.getView();
      if(view != null) {
         ((TextView)view.findViewById(R.id.tvNetworkLoad)).setText(String.format("%d%%", load));
         ((TextView)view.findViewById(R.id.tvAverage)).setText(String.format("%d%%", average));
      }

   }

   @Override
   protected void handleConfigurationChanged(Configuration configuration) {
      LayoutInflater inflater = LayoutInflater.from(this.getActivity());
      this.inflateLayout(inflater, (ViewGroup)this.getView());
   }

   public void addActivity(ReportCollection report) {
      // activityAdapter is set only when onCreateView runs, so calling this earlier throws
      // NullPointerException.
      this.activityAdapter.setReport(GalnoNoApplication.getActiveNodes(), report);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      FrameLayout layout = new FrameLayout(this.getActivity());
      this.inflateLayout(inflater, layout);
      return layout;
   }
}
