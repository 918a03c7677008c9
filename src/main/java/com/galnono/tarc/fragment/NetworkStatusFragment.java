/*
 * Lists the active network nodes in an animated list, with a ViewPager of sort labels whose
 * selected index becomes the adapter's filter mode. While resumed, a main-thread Handler
 * repeatedly refreshes the list from the application's active nodes. Tapping a row opens that
 * node's status screen. Row actions either open a start or stop dialog that sends a playback
 * request through the application API, or open a media player fragment. Views are wired in
 * initViews once the activity exists; the start page comes from the static selectedPage.
 */
package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Constants;

import unnamed.DeviceIdType;
import unnamed.NetworkNodeAdapter;
import unnamed.NodeActionListener;
import unnamed.NodeAnimationAdapter;
import unnamed.ConfigChangeCallback;
import unnamed.SortPageTransformer;
import unnamed.TitlePagerAdapter;

public class NetworkStatusFragment extends BaseFragment {
   /**
    * Static, so it is shared by every instance and subclass; newInstance sets it before initViews
    * reads it.
    */
   protected static int selectedPage = 0;
   NetworkNodeAdapter nodeList;
   /**
    * Each label's index is the filter mode passed to the adapter when that page is selected.
    */
   protected String[] sortLabels = new String[]{"All Nodes", "Streams", "1 Hop", "Closest Nodes"};
   public NodeActionListener streamListener = new NodeActionListener() {
      @Override
      public void requestStream(DeviceIdType action, String nodeId) {
         NetworkStatusFragment.this.showStreamDialog(action, nodeId, R.string.dialog_stream_start, true);
      }

      @Override
      public void openStream(DeviceIdType streamType, String nodeId, String streamUrl, boolean ptzEnabled) {
         NetworkStatusFragment.this.showMediaPlayer(streamType, nodeId, streamUrl, ptzEnabled);
      }

      @Override
      public void stopStream(DeviceIdType action, String nodeId) {
         NetworkStatusFragment.this.showStreamDialog(action, nodeId, R.string.dialog_stream_stop, false);
      }
   };
   public ConfigChangeCallback playbackResultCallback = new ConfigChangeCallback() {
      @Override
      public void onResponse(int status, String body) {
         // Only non-200 statuses are reported; the response body is never used.
         if(status != 200) {
            try {
               String message = String.format(NetworkStatusFragment.this.getString(R.string.error_receiving_node_with_status_fmt),
                     Integer.valueOf(status));
               Toast.makeText(NetworkStatusFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
               Log.e("TARC-NetworkStatusFragt", "Error", e);
            }

         }
      }
   };
   private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
         View view = NetworkStatusFragment.this.getView();
         if(view != null) {
            ImageView leftArrow = (ImageView)view.findViewById(R.id.ivSortArrowLeft);
            ImageView rightArrow = (ImageView)view.findViewById(R.id.ivSortArrowRight);
            int lastPage = NetworkStatusFragment.this.sortLabels.length - 1;
            // Dim the arrow on the side where there are no more pages
            if(position == 0) {
               leftArrow.setAlpha(0.39F);
               // lastPage is 0 only when there is a single label, so both arrows are dimmed.
               if(lastPage == 0) {
                  rightArrow.setAlpha(0.39F);
               } else {
                  rightArrow.setAlpha(1.0F);
               }
            } else if(position < lastPage) {
               leftArrow.setAlpha(1.0F);
               rightArrow.setAlpha(1.0F);
            } else {
               leftArrow.setAlpha(1.0F);
               rightArrow.setAlpha(0.39F);
            }

            // The page position is used directly as the filter mode, e.g. page 2, "1 Hop", sets
            // mode 2.
            NetworkStatusFragment.this.nodeList.setFilterMode(position);
         }
      }
   };
   private AdapterView.OnItemClickListener nodeClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
         try {
            // This relies on each row view carrying its node id as a String tag under
            // R.string.node_id.
            String nodeId = (String)item.getTag(R.string.node_id);
            NodeStatusFragment fragment = NodeStatusFragment.newInstance(nodeId);
            FragmentManager manager = NetworkStatusFragment.this.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.flContainer, fragment, "TARC-NodeStatusFragment");
            // Added to the back stack so Back returns to this list.
            transaction.addToBackStack("TARC-NodeStatusFragment");
            transaction.commit();
         } catch (RuntimeException e) {
            NetworkStatusFragment.this.handleError(e);
         }
      }
   };
   private Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         // Refresh every 2 to 10 seconds, depending on the number of active nodes
         int delaySeconds = 2;

         try {
            NetworkStatusFragment.this.refreshNodes();
            // One group per 8 nodes. Groups 0 or 1 (under 16 nodes) keep 2 s; groups 2 to 10 use
            // that many seconds, e.g. 40 nodes give 5 s; 88 or more nodes give 11 or more groups
            // and stay at 10 s.
            int nodeGroups = GalnoNoApplication.getActiveNodes().size() / 8;
            if(nodeGroups >= delaySeconds) {
               delaySeconds = 10;
               if(nodeGroups <= delaySeconds) {
                  delaySeconds = nodeGroups;
               }
            }

            // The task reposts itself, so it keeps running until handlePause removes it. If
            // refreshNodes throws, this line is skipped and the chain stops until the next resume.
            NetworkStatusFragment.this.handler.postDelayed(this, delaySeconds * 1000);
         } catch (RuntimeException e) {
            NetworkStatusFragment.this.handleError(e);
         }
      }
   };
   /**
    * Bound to the main looper, so refreshTask runs on the UI thread and can touch the adapter.
    */
   Handler handler = new Handler(Looper.getMainLooper());

   public static NetworkStatusFragment newInstance(int page) {
      NetworkStatusFragment fragment = new NetworkStatusFragment();
      // Set on the static field rather than on the new instance, so the last call wins for every
      // fragment of this class.
      selectedPage = page;
      return fragment;
   }

   /**
    * One dialog serves both start and stop; starting tells the API which one. Cancel only
    * dismisses.
    */
   private void showStreamDialog(final DeviceIdType action, final String nodeId, int messageId, final boolean starting) {
      // The lambdas below capture this dialog so that both buttons can dismiss it.
      final Dialog dialog = new Dialog(this.getActivity(), R.style.borderless_dialog);
      dialog.setContentView(R.layout.dialog_two_buttons);
      TextView title = (TextView)dialog.findViewById(R.id.tvTitle);
      title.setText(R.string.dialog_stream_title);
      TextView text = (TextView)dialog.findViewById(R.id.tvText);
      text.setText(messageId);
      Button cancelButton = (Button)dialog.findViewById(R.id.btnCancel);
      cancelButton.setText(this.getString(R.string.no));
      View.OnClickListener cancelListener = new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            dialog.dismiss();
         }
      };
      cancelButton.setOnClickListener(cancelListener);
      Button okButton = (Button)dialog.findViewById(R.id.btnOk);
      okButton.setText(this.getString(R.string.yes));
      View.OnClickListener okListener = new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            // The result goes to playbackResultCallback, which toasts non-200 statuses. The dialog
            // closes without waiting for it.
            GalnoNoApplication.getApi()
                  .setMediaPlayback(GalnoNoApplication.getNode(nodeId), action, Constants.UNSIGNED_LONG_RANGE,
                        starting, NetworkStatusFragment.this.playbackResultCallback);
            dialog.dismiss();
         }
      };
      okButton.setOnClickListener(okListener);
      dialog.show();
   }

   private void showMediaPlayer(DeviceIdType streamType, String nodeId, String streamUrl, boolean ptzEnabled) {
      MediaPlayFragment fragment = MediaPlayFragment.newInstance(streamType, nodeId, streamUrl, Boolean.valueOf(ptzEnabled));
      FragmentManager manager = this.getFragmentManager();
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.replace(R.id.flContainer, fragment, MediaPlayFragment.TAG);
      // If the player is already showing, it is replaced without another back stack entry, so one
      // Back press leaves it whatever the number of streams opened.
      if(!this.isMediaPlayerVisible()) {
         transaction.addToBackStack(MediaPlayFragment.TAG);
      }

      transaction.commit();
   }

   private boolean isMediaPlayerVisible() {
      FragmentManager manager = this.getFragmentManager();
      // Checks visibility as well, since a fragment found by tag may sit on the back stack without
      // being shown.
      MediaPlayFragment fragment = (MediaPlayFragment)manager.findFragmentByTag(MediaPlayFragment.TAG);
      return fragment != null && fragment.isVisible();
   }

   @Override
   protected void handleResume() {
      // Paired with handlePause so only one refresh chain runs while the fragment is resumed.
      this.handler.post(this.refreshTask);
   }

   @Override
   protected void handleActivityCreated(Bundle bundle) {
      this.initViews();
   }

   @Override
   protected void handlePause() {
      this.handler.removeCallbacks(this.refreshTask);
   }

   protected void initViews() {
      View view = this.getView();
      if(view != null) {
         ((MainActivity)this.getActivity()).updateDisconnectedBanner(null);
         ImageView leftArrow = (ImageView)view.findViewById(R.id.ivSortArrowLeft);
         // Start state matches onPageSelected for page 0: left arrow dimmed, right arrow lit only
         // when a second label exists.
         float dimmedAlpha = 0.39F;
         leftArrow.setAlpha(dimmedAlpha);
         int labelCount = this.sortLabels.length;
         float rightAlpha;
         if(labelCount > 1) {
            rightAlpha = 1.0F;
         } else {
            rightAlpha = 0.39F;
         }

         ((ImageView)view.findViewById(R.id.ivSortArrowRight)).setAlpha(rightAlpha);
         TitlePagerAdapter pagerAdapter = new TitlePagerAdapter(this.getActivity(), this.sortLabels);
         ViewPager pager = (ViewPager)view.findViewById(R.id.vpNodeListSort);
         pager.setAdapter(pagerAdapter);
         SortPageTransformer transformer = new SortPageTransformer();
         pager.setPageTransformer(true, transformer);
         pager.setOnPageChangeListener(this.pageChangeListener);
         // nodeList is created here, so refreshNodes and the page listener need initViews to have
         // run first.
         this.nodeList = new NetworkNodeAdapter(this.getActivity(), GalnoNoApplication.getSelectedNode());
         this.nodeList.setActionListener(this.streamListener);
         // The animation adapter wraps nodeList and is what the list view actually uses.
         NodeAnimationAdapter animationAdapter = new NodeAnimationAdapter(this.nodeList);
         DynamicListView listView = (DynamicListView)view.findViewById(R.id.lvNetworkNodes);
         animationAdapter.setListView(listView);
         listView.setAdapter(animationAdapter);
         listView.setOnItemClickListener(this.nodeClickListener);

         try {
            // An error from selecting the stored page is only logged, and the pager stays on its
            // first page.
            pager.setCurrentItem(selectedPage);
         } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            String message = builder.append("Could not set page adapter to index ").append(selectedPage).toString();
            Log.e("TARC-NetworkStatusFragt", message, e);
         }
      }

   }

   /**
    * Gives the adapter the current selected node and active node set on each refresh.
    */
   public void refreshNodes() {
      this.nodeList.setNodes(GalnoNoApplication.getSelectedNode(), GalnoNoApplication.getActiveNodes());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      // Inflated without attaching, as onCreateView requires; views are wired later in
      // handleActivityCreated.
      return inflater.inflate(R.layout.fragment_network, group, false);
   }
}
