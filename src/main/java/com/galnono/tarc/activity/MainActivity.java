/*
 * Main screen of the app, hosting one fragment at a time in the flContainer frame and showing a
 * header with connectivity, node, battery and a disconnected banner. Listener objects for status,
 * nodes, congestion, media and battery are handed to the GalnoNoService in onResumeHook and
 * cleared in onPauseHook. Each callback moves its work onto the UI thread, updates the header or
 * whichever tagged fragment is visible, and passes any RuntimeException to handleFault. A shutdown
 * alarm set on pause and cancelled on resume finishes the activity after 30 idle minutes. When a
 * module is reported installed, a TwtModuleService is bound and the node status strip becomes a
 * hold-to-transmit control.
 */
package com.galnono.tarc.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.GalnoNoCallback;
import com.galnono.tarc.fragment.DashboardFragment;
import com.galnono.tarc.fragment.MediaPlayFragment;
import com.galnono.tarc.fragment.NetworkLoadFragment;
import com.galnono.tarc.fragment.NetworkStatusFragment;
import com.galnono.tarc.fragment.NetworkStatusMediaHelperFragment;
import com.galnono.tarc.fragment.NodeConfigFragment;
import com.galnono.tarc.fragment.NodeNetworkConfigFragment;
import com.galnono.tarc.fragment.NodeStatusFragment;
import com.galnono.tarc.fragment.TARCPreferenceFragment;
import com.galnono.tarc.model.Media;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;
import com.galnono.tarc.model.ReportCollection;
import com.galnono.tarc.model.StatusFlags;
import com.galnono.tarc.service.BatteryListener;
import com.galnono.tarc.service.CodeMessageListener;
import com.galnono.tarc.service.CongestionListener;
import com.galnono.tarc.service.MediaListener;
import com.galnono.tarc.service.NodeListener;
import com.galnono.tarc.service.GalnoNoService;
import com.galnono.tarc.service.TwtModuleService;
import com.galnono.tarc.service.TwtServiceBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import unnamed.ModuleLicenseChecker;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class MainActivity extends FaultBarrierActivity
        implements GalnoNoCallback
{
    /**
     * Raw per-sample load values plotted by the graphs; created in initLoadGraph, so it is null
     * until onCreateHook has run.
     */
    LineGraphSeries<DataPoint> loadHistory;
    LineGraphSeries<DataPoint> loadSeries;
    /**
     * X coordinate of the latest load sample; it starts at -1 so the first onCongestionChanged
     * call plots at x = 0.
     */
    long sampleCount = -1;
    /**
     * Set from the binder once the service connects and reset to null on disconnect; every
     * transmit path checks it before use.
     */
    TwtModuleService moduleService = null;

    private LinearLayout nodeStatusLayout;
    /**
     * The same instance is used to bind in onCreateHook and to unbind in onDestroyHook, which
     * needs the identical connection object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            TwtServiceBinder binder = (TwtServiceBinder) iBinder;
            moduleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            moduleService = null;
            Toast.makeText(MainActivity.this, "Service disconnected", Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Broadcast that the alarm fires; the same object is scheduled in onPauseHook and cancelled in
     * onResumeHook, so both calls refer to one alarm.
     */
    private PendingIntent shutdownIntent;

    /**
     * Toggles the preference screen. If it is absent it replaces the container and is put on the
     * back stack; if it is already there, popping the stack undoes that transaction and brings
     * back the previous fragment.
     */
    private final View.OnClickListener settingsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            TARCPreferenceFragment prefFragment =
                    (TARCPreferenceFragment)getFragmentManager().findFragmentByTag(TARCPreferenceFragment.TAG);

            // Finding the fragment by its tag is how the listener tells whether the preference
            // screen is currently open.
            if (prefFragment == null)
            {
                prefFragment = TARCPreferenceFragment.newInstance();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.flContainer, prefFragment, TARCPreferenceFragment.TAG);
                ft.addToBackStack(TARCPreferenceFragment.TAG);
                ft.commit();
            }
            else
            {
                getFragmentManager().popBackStackImmediate();
            }
        }
    };

    /**
     * Set as the banner's click handler only when the service is not reconnecting, so that a tap
     * starts a new attempt and changes the text at once.
     */
    private View.OnClickListener reconnectClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GalnoNoService tws =
                    ((GalnoNoApplication)getApplication()).getGalnoNoService();

            if (tws != null)
            {
                tws.checkConnection();
                TextView tvDisconnected = (TextView)findViewById(R.id.tvDisconnected);
                tvDisconnected.setText(getString(R.string.attempting_to_reconnect));
            }
        }
    };

    /**
     * Reacts to node changes from the service by refreshing at most one visible fragment, checked
     * in the order dashboard, network status, media helper, node status.
     */
    private NodeListener nodeListener = new NodeListener()
    {
        @Override
        public void onNodeRemoved(final String id)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String nodeId = GalnoNoApplication.getSelectedNodeId();

                        // Nothing to refresh when the removed node is the selected one
                        if (id.equals(nodeId))
                        {
                            return;
                        }

                        FragmentManager fm = getFragmentManager();
                        DashboardFragment dashboardFragment =
                                (DashboardFragment)fm.findFragmentByTag("TARC-DashboardFragment");

                        NetworkStatusFragment netStatFragm = (NetworkStatusFragment)fm.findFragmentByTag("TARC-NetworkStatusFragt");
                        NetworkStatusMediaHelperFragment netHelperFragm = (NetworkStatusMediaHelperFragment)fm.findFragmentByTag("TARC-NetStatMediaHelper");
                        NodeStatusFragment nodeStatFragm = (NodeStatusFragment)fm.findFragmentByTag("TARC-NodeStatusFragment");

                        // The node is looked up with the selected id rather than the removed id,
                        // so the dashboard is redrawn with the selected node that remains.
                        Node n = GalnoNoApplication.getNode(nodeId);
                        if (dashboardFragment != null && dashboardFragment.isVisible())
                        {
                            if (nodeId != null)
                            {
                                dashboardFragment.updateNodeDisplay(n);
                            }
                        }
                        else if (netStatFragm != null && netStatFragm.isVisible())
                        {
                            netStatFragm.refreshNodes();
                        }
                        else if (netHelperFragm != null && netHelperFragm.isVisible())
                        {
                            netHelperFragm.refreshNodes();
                        }
                        else if (nodeStatFragm != null && nodeStatFragm.isVisible())
                        {
                            // For the node status screen a matching removal is only logged; the
                            // fragment is left as it is.
                            String selectedId = nodeStatFragm.getNodeId();
                            if (selectedId != null && id.equalsIgnoreCase(selectedId))
                            {
                                Log.v("TARC Main Activity", "Deleting node being viewed:" + selectedId);
                            }
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }

        @Override
        public void onNodeUpdated(final String id, final Node node)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String nodeId = GalnoNoApplication.getSelectedNodeId();
                        // Matching ignores case. For example, an update for "ab12" refreshes the
                        // header while "AB12" is selected.
                        if (nodeId != null && nodeId.equalsIgnoreCase(id))
                        {
                            updateNodeInfo(node);
                        }

                        FragmentManager fm = getFragmentManager();
                        DashboardFragment dashboardFragment =
                                (DashboardFragment)fm.findFragmentByTag("TARC-DashboardFragment");
                        NodeStatusFragment statusFragment =
                                (NodeStatusFragment)fm.findFragmentByTag("TARC-NodeStatusFragment");

                        // The dashboard changes only for the selected node, while the status
                        // fragment changes only for the node it is itself showing.
                        if (dashboardFragment != null && dashboardFragment.isVisible())
                        {
                            if (nodeId != null && nodeId.equalsIgnoreCase(id))
                            {
                                dashboardFragment.updateNodeDisplay(node);
                            }
                        }
                        else if (statusFragment != null && statusFragment.isVisible())
                        {
                            String selectedId = statusFragment.getNodeId();
                            if (selectedId != null && id.equalsIgnoreCase(selectedId))
                            {
                                statusFragment.loadNodeStatus(node);
                            }
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }
    };
    
    /**
     * Forwards added and removed media to the media play fragment whenever it exists, whether or
     * not it is visible.
     */
    private MediaListener mediaListener = new MediaListener()
    {

        @Override
        public void onMediaAdded(final Media m)
        {
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    try
                    {
                        MediaPlayFragment mpf = (MediaPlayFragment)
                            getFragmentManager().findFragmentByTag(MediaPlayFragment.TAG);
                        
                        if(mpf != null) {
                            mpf.onMediaAdded(m);
                        }
                        
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
                
            });
        }

        @Override
        public void onMediaRemoved(final Media m)
        {
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    try
                    {
                        MediaPlayFragment mpf = (MediaPlayFragment)
                            getFragmentManager().findFragmentByTag(MediaPlayFragment.TAG);
                        
                        if(mpf != null) {
                            mpf.onMediaRemoved(m);
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
            
        }
        
    };

    /**
     * Re-reads the battery status from the application on each notification instead of taking a
     * value from the callback.
     */
    private BatteryListener batteryListener = new BatteryListener()
    {
        @Override
        public void onBatteryUpdated()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        StatusFlags sf = GalnoNoApplication.getBatteryStatus();
                        updateBattery(sf);
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }
    };

    /**
     * Turns connection status codes into banner updates. Codes -2, 200 and -1 redraw the banner
     * with its default text, code 1 passes the message through, and any other code is ignored.
     */
    private CodeMessageListener connectionListener = new CodeMessageListener()
    {
        @Override
        public void onStatus(final int code, final String msg)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    { 
                        // A null message makes updateDisconnectedBanner pick its own text, while
                        // code 1 lets msg replace the reconnecting text.
                        if (code == -2 || code == 200 || code == -1)
                        {
                            updateDisconnectedBanner(null);
                        }
                        else if (code == 1)
                        {
                            updateDisconnectedBanner(msg);
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }
    };

    /**
     * Feeds the load graphs and the dashboard or network load screen; congestion notifications
     * themselves take no action here.
     */
    private CongestionListener networkLoadListener = new CongestionListener()
    {
        @Override
        public void onCongestionNotified(int epochCount)
        {

        }

        @Override
        public void onModuleInfoReceived(final ReportCollection reports)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        NetworkLoadFragment networkLoadFragment =
                                (NetworkLoadFragment)getFragmentManager().findFragmentByTag("TARC-NetworkLoadFrgmnt");
                        // Reports arriving while the load screen is hidden are dropped and not
                        // queued.
                        if (networkLoadFragment != null && networkLoadFragment.isVisible())
                        {
                            networkLoadFragment.addActivity(reports);
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }

        @Override
        public void onCongestionChanged(final int val)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The shared counter is only changed on the UI thread, because each update
                        // is posted through runOnUiThread.
                        sampleCount++;
                        // Scrolls to the new point and keeps at most 60 points, so the average
                        // below covers the last 60 samples at most.
                        loadHistory.appendData(new DataPoint(sampleCount, val), true, 60);

                        double total = 0;
                        // The loop adds up sample.getY() over every entry the iterator returns and
                        // counts them. For example, values 10, 20 and 30 give a total of 60, a
                        // count of 3 and an average of 20.
                        Iterator<DataPoint> it = loadHistory.getValues(loadHistory.getLowestValueX(), loadHistory.getHighestValueX());
                        int count = 0;

                        while (it.hasNext())
                        {
                            DataPoint sample = it.next();
                            total += sample.getY();
                            count++;
                        }

                        // Stays 0 when there are no points, which avoids a division by zero.
                        double average = 0;
                        if (count > 0)
                        {
                            average = total / count;
                        }

                        // The average series is a flat line of 60 equal points at x 0 to 59. For
                        // example, an average of 20.7 draws a horizontal line at 20.7 across that
                        // range.
                        DataPoint rollingAverage[] = new DataPoint[60];
                        for (int i = 0; i < 60; i++)
                        {
                            rollingAverage[i] = new DataPoint(i, average);
                        }

                        loadSeries.resetData(rollingAverage);

                        FragmentManager fm = getFragmentManager();
                        DashboardFragment dashboardFragment =
                                (DashboardFragment)fm.findFragmentByTag("TARC-DashboardFragment");
                        NetworkLoadFragment nlFragmt =
                                (NetworkLoadFragment)fm.findFragmentByTag("TARC-NetworkLoadFrgmnt");

                        // The (int) cast truncates the average before display, so 20.7 is shown as
                        // 20, while the graph keeps the exact value.
                        if (dashboardFragment != null && dashboardFragment.isVisible())
                        {
                            dashboardFragment.updateNetworkLoad(val, (int)average);
                        }
                        else if (nlFragmt != null && nlFragmt.isVisible())
                        {
                            nlFragmt.showLoadValues(val, (int)average);
                        }
                    }
                    catch(RuntimeException rte)
                    {
                        handleFault(rte);
                    }
                }
            });
        }
    };

    /**
     * Receives the alarm broadcast scheduled in onPauseHook.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };
    
    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A Wi-Fi connected broadcast finishes the activity only while logged in.
            if(GalnoNoApplication.isLoggedIn()) {
                finish();
            }
        }
    };

    /**
     * Picks the battery icon and shows or hides the percentage text from the status flags.
     */
    private void updateBattery(StatusFlags sf)
    {
        TextView tvBattery = (TextView)findViewById(R.id.tvBattery);
        // The checks go in order. A fault wins over charging, and both win over a known level. The
        // "n/a" icon appears only when the level is -1 or lower.
        if (sf.isFault())
        {
            ((ImageView)findViewById(R.id.ivBattery)).setImageResource(R.drawable.ic_battery_fault);
        }
        else if (sf.isCharging())
        {
            ((ImageView)findViewById(R.id.ivBattery)).setImageResource(R.drawable.ic_battery_full_charging);
        }
        else if (sf.getLevel() > -1)
        {
            ((ImageView)findViewById(R.id.ivBattery)).setImageResource(R.drawable.ic_battery_full);
        }
        else
        {
            ((ImageView)findViewById(R.id.ivBattery)).setImageResource(R.drawable.ic_battery_na);
            tvBattery.setVisibility(View.GONE);
        }

        // The percentage uses no decimals and rounds, so a level of 87.6 is shown as "88%".
        if (sf.getLevel() > -1)
        {
            tvBattery.setText(String.format("%.0f%%", sf.getLevel()));
            tvBattery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the banner from the application's connection state; msg is used only while
     * reconnecting and may be null to get the default text.
     */
    public void updateDisconnectedBanner(String msg)
    {
        LinearLayout llDisconnected = (LinearLayout)findViewById(R.id.llDisconnected);
        TextView tvDisconnected = (TextView)findViewById(R.id.tvDisconnected);

        // While the radio connection is up the banner is hidden and its click listener
        // removed.
        if (!GalnoNoApplication.isConnected())
        {
            llDisconnected.setVisibility(View.VISIBLE);
            GalnoNoService tws =
                    ((GalnoNoApplication)getApplication()).getGalnoNoService();

            // During a reconnect the click listener is left as it was, so taps on the banner do
            // nothing new until the attempt ends.
            if (tws.isReconnecting())
            {
                if (msg != null)
                {
                    tvDisconnected.setText(msg);
                }
                else
                {
                    tvDisconnected.setText(getString(R.string.attempting_to_reconnect));
                }
            }
            else
            {
                // Once an attempt has ended the banner becomes tappable and calls
                // reconnectClickListener.
                tvDisconnected.setText(getString(R.string.disconnected_try_again));
                llDisconnected.setOnClickListener(reconnectClickListener);
            }
        }
        else
        {
            llDisconnected.setVisibility(View.GONE);
            llDisconnected.setOnClickListener(null);
        }
    }

    /**
     * Maps a quality name to a coloured circle. Matching is exact and case-sensitive, so "green"
     * clears the icon.
     */
    private void setConnectivityColor(String quality)
    {
        Drawable d = null;

        // A switch on a null String throws NullPointerException, so quality must be non-null.
        switch (quality)
        {
            case "Green":
                d = getResources().getDrawable(R.drawable.circle_status_green);
                break;
            case "Yellow":
                d = getResources().getDrawable(R.drawable.circle_status_yellow);
                break;
            case "Red":
                d = getResources().getDrawable(R.drawable.circle_status_red);
                break;
            case "Black":
                d = getResources().getDrawable(R.drawable.circle_status_black);
                break;
            case "Blue":
                d = getResources().getDrawable(R.drawable.circle_status_blue);
                break;
            // For an unknown name d stays null, and setImageDrawable(null) leaves the icon empty.
            default:
                break;
        }

        ImageView ivConnectivity = (ImageView)findViewById(R.id.ivConnectivity);
        ivConnectivity.setImageDrawable(d);
    }
    
    /**
     * Creates both series that the dashboard and load screens obtain through getLoadHistory and
     * getLoadSeries, and attaches the settings click handler.
     */
    private void initLoadGraph()
    {
        loadHistory = new LineGraphSeries<DataPoint>();
        loadHistory.setColor(getResources().getColor(R.color.blue));
        loadHistory.setThickness(2);
        loadHistory.setDrawBackground(true);

        loadSeries = new LineGraphSeries<DataPoint>();
        Paint loadDashesPaint = new Paint();
        loadDashesPaint.setColor(getResources().getColor(R.color.light_gray));
        loadDashesPaint.setStyle(Paint.Style.STROKE);
        loadDashesPaint.setStrokeWidth(4);
        // Dashes of 2 pixels on and 5 off, starting at phase 0.
        PathEffect pathEffect = new DashPathEffect(new float[] { 2, 5 }, 0);
        loadDashesPaint.setPathEffect(pathEffect);
        loadSeries.setCustomPaint(loadDashesPaint);

        ImageView ivSettings = (ImageView)findViewById(R.id.ivSettings);
        // The settings icon may be missing from the layout, hence the null check.
        if (ivSettings != null) ivSettings.setOnClickListener(settingsClickListener);
    }
    
    /**
     * Dialog whose only exit is its button, which finishes the activity.
     */
    private void showEndSessionDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_one_button);
        // Neither the back key nor a tap outside can close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.dialog_end_session_title);

        TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
        tvText.setText(R.string.dialog_end_session_body);

        Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Confirms leaving; the dialog is cancelable by default, so back or a tap outside acts like
     * "No".
     */
    private void showLogOutDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_two_buttons);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.dialog_log_out_title);

        TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
        tvText.setText(R.string.dialog_log_out_body);

        Button btn = (Button)dialog.findViewById(R.id.btnCancel);
        btn.setText(getString(R.string.no));
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // The same variable is reused for the second button; "Yes" finishes the activity.
        btn = (Button)dialog.findViewById(R.id.btnOk);
        btn.setText(getString(R.string.yes));
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Sets up the theme, layout, optional module binding, graphs, shutdown receivers and the
     * starting dashboard.
     */
    @Override
    protected void onCreateHook(Bundle savedInstanceState)
    {
        // Stored value 1 selects the light theme; 0 or any other value selects dark.
        switch (getThemePreference())
        {
            case 0:
                this.setTheme(R.style.TwDark);
                break;
            case 1:
                this.setTheme(R.style.TwLight);
                break;
            default:
                this.setTheme(R.style.TwDark);
                break;
        }
        // The theme has to be set before the content view inflates for its styles to apply to
        // these views.
        this.setContentView(R.layout.activity_main);
        nodeStatusLayout = (LinearLayout)findViewById(R.id.llNodeStatus);

        // Binding and hold-to-transmit setup happen only when
        // ModuleLicenseChecker.checkModuleInstalled returns true.
        if (ModuleLicenseChecker.checkModuleInstalled(MainActivity.this))
        {
            // Bound through the application context with BIND_AUTO_CREATE; onDestroyHook unbinds
            // through that same context.
            getApplicationContext().bindService(new Intent(this, TwtModuleService.class),
                    serviceConnection, BIND_AUTO_CREATE);

            // Touches on the strip control transmission only after the service has connected;
            // before that every event returns false and is not consumed.
            nodeStatusLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent e)
                {
                    boolean retVal = false;

                    if (moduleService != null)
                    {
                        switch (e.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                MainActivity.this.setTransmitting(true);
                                // Returning true for ACTION_DOWN is what makes Android deliver the
                                // matching UP or CANCEL, which ends the transmission.
                                retVal = true;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                MainActivity.this.setTransmitting(false);
                                retVal = true;
                                break;
                            default:
                                break;
                        }
                    }

                    return retVal;
                }
            });

            // Hardware volume keys adjust the music stream while this activity is in front.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        initLoadGraph();
               

        // Finish the activity when the shutdown alarm set on pause goes off
        shutdownIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.galnono.tarc.SHUTDOWN_NOW"), 0);
        // The alarm broadcast goes through the system, so it needs a global receiver, while the
        // Wi-Fi notice arrives on the local broadcast bus; both are unregistered in onDestroyHook.
        registerReceiver(shutdownReceiver, new IntentFilter("com.galnono.tarc.SHUTDOWN_NOW"));
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, new IntentFilter("WifiConnected.INTENT"));

        FragmentManager fm = this.getFragmentManager();
        DashboardFragment dashboardFragment = (DashboardFragment)fm.findFragmentByTag("TARC-DashboardFragment");
        // A tagged dashboard that already exists is reused and a new one is created only when none
        // is found.
        if (dashboardFragment == null)
        {
            dashboardFragment = DashboardFragment.newInstance();
        }

        FragmentTransaction ft = fm.beginTransaction();
        // The dashboard is not added to the back stack, so onBackPressed sees it as the root
        // screen.
        ft.replace(R.id.flContainer, dashboardFragment, "TARC-DashboardFragment");
        ft.commit();
    }

    /**
     * Fills the header from the node's status: connectivity colour, routing mode, alias, serial
     * and battery.
     */
    public void updateNodeInfo(Node node)
    {
        NodeStatus ni = node.getStatus();
        setConnectivityColor(ni.getNtrQuality());

        TextView textView = (TextView)findViewById(R.id.tvNetworkStatus);
        String routingMode = "--";

        // Without a routing mode the text shows "--".
        if (ni.getRoutingMode() != null)
        {
            routingMode = ni.getRoutingMode().toString();
        }

        textView.setText(routingMode);

        textView = (TextView)findViewById(R.id.tvAlias);
        textView.setText(ni.getAlias());

        String serialString = getString(R.string.acquiring);

        // A serial number of 0 keeps the "acquiring" text.
        if (ni.getSerialNumber() != 0)
        {
            serialString = Integer.toString(ni.getSerialNumber());
        }

        textView = (TextView)findViewById(R.id.tvSerial);
        textView.setText(serialString);
        // The node's battery level is written into the shared battery status before the battery
        // view is redrawn from them.
        StatusFlags flags = GalnoNoApplication.getBatteryStatus();
        flags.setLevel(ni.getBatteryLevel());
        updateBattery(flags);
    }

    /**
     * Passes the chosen symbol id to the node configuration fragment if it exists, and does
     * nothing otherwise.
     */
    @Override
    public void onCotSymbolChosen(String id)
    {
        NodeConfigFragment fragment = (NodeConfigFragment)getFragmentManager().
                findFragmentByTag("TARC-NodeConfigFrag");

        if (fragment != null)
            {
                fragment.setCotOverride(id);
            }
    }

    /**
     * Does nothing until the module service is bound. Otherwise it switches PTT and colours the
     * strip blue while on and darkened while off.
     */
    public void setTransmitting(boolean state)
    {
        if (moduleService != null)
        {
            moduleService.setPttEnabled(state);

            int colorId = state ? R.color.ptt_blue : R.color.darken_50;
            nodeStatusLayout.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * Attaches every listener to the service and redraws the banner at once, so a state change
     * made while paused is shown.
     */
    @Override
    protected void onResumeHook()
    {
        GalnoNoService tws = ((GalnoNoApplication)getApplication()).getGalnoNoService();
        if (tws != null)
        {
            tws.setStatusListener(connectionListener);
            tws.setNodeListener(nodeListener);
            tws.setCongestionListener(networkLoadListener);
            tws.setMediaListener(mediaListener);
            tws.setBatteryListener(batteryListener);
            updateDisconnectedBanner(null);
        }

        // This dialog appears on every resume when not logged in. It cannot be cancelled, and
        // its only button finishes the activity.
        if (!GalnoNoApplication.isLoggedIn())
        {
            showEndSessionDialog();
        }

        // Cancelling the pending shutdown keeps the activity alive when it returns within 30
        // minutes of the pause.
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.cancel(shutdownIntent);
    }

    /**
     * Shows a remote-node notice when the given node is not the selected one, and hides it for
     * null or for the selected node.
     */
    public void updateNodeOwnership(Node n)
    {
        if (n == null)
        {
            this.findViewById(R.id.llNodeOwnership).setVisibility(View.GONE);
            return;
        }

        String selectedId = GalnoNoApplication.getSelectedNodeId();
        // With no selected node, the visibility of the notice is not changed.
        if (selectedId != null)
        {
            if (selectedId.equalsIgnoreCase(n.getUnitId()))
            {
                this.findViewById(R.id.llNodeOwnership).setVisibility(View.GONE);
                return;
            }
            else
            {
                TextView tvText = (TextView)findViewById(R.id.tvNodeOwnership);
                Resources res = getResources();
                tvText.setText(String.format("%s %s", res.getString(R.string.remote_node),
                        Integer.valueOf(n.getStatus().getSerialNumber())));
                this.findViewById(R.id.llNodeOwnership).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes the listeners given in onResumeHook, so callbacks stop while paused, then schedules
     * the shutdown alarm.
     */
    @Override
    protected void onPauseHook()
    {
        GalnoNoService tws = ((GalnoNoApplication)getApplication()).getGalnoNoService();
        if (tws != null)
        {
            tws.clearStatusListener(connectionListener);
            tws.clearNodeListener(nodeListener);
            tws.clearCongestionListener(networkLoadListener);
            tws.clearMediaListener(mediaListener);
            tws.clearBatteryListener(batteryListener);
        }

        // For example, a pause at 10:00 sets the alarm for 10:30 wall-clock time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 30);

        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires even if the device is asleep. shutdownReceiver then finishes the
        // activity unless onResumeHook cancelled the alarm first.
        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), shutdownIntent);
    }

    /**
     * Resets the application state, releases the service bindings, asks for a rebind and
     * unregisters both receivers.
     */
    @Override
    protected void onDestroyHook()
    {
        GalnoNoApplication.reset();
        ((GalnoNoApplication)getApplication()).unbindTrellisService();
        // Unbinding happens only while moduleService is set, so no unbind is done if the service
        // never connected or has already disconnected.
        if (moduleService != null)
        {
            getApplicationContext().unbindService(serviceConnection);
        }

        moduleService = null;
        serviceConnection = null;

        // Sent on the local bus after the unbind calls.
        Intent intentRebind = new Intent("GalnoNoService:REBIND.INTENT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRebind);

        unregisterReceiver(shutdownReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
    }

    /**
     * Shows the overlay and makes the window ignore touches until hideOverlay clears the flag.
     */
    public void showOverlay()
    {
        LinearLayout llOverlay = (LinearLayout) findViewById(R.id.llOverlay);
        llOverlay.setFocusableInTouchMode(true);
        llOverlay.setVisibility(View.VISIBLE);
        llOverlay.bringToFront();
        this.findViewById(R.id.flContainer).invalidate();
        // FLAG_NOT_TOUCHABLE blocks touch input only, so the back key still reaches onBackPressed,
        // which can call hideOverlay.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    
    /**
     * Clears the touch block first, then hides the overlay.
     */
    public void hideOverlay()
    {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        LinearLayout llOverlay = (LinearLayout) findViewById(R.id.llOverlay);
        llOverlay.setVisibility(View.GONE);
    }
    
    /**
     * Used by onBackPressed to decide whether back should close the overlay.
     */
    public boolean isOverlayVisible()
    {
        LinearLayout llOverlay = (LinearLayout) this.findViewById(R.id.llOverlay);
        return llOverlay.getVisibility() == View.VISIBLE;
    }

    public LineGraphSeries<DataPoint> getLoadHistory()
    {
        return loadHistory;
    }

    public LineGraphSeries<DataPoint> getLoadSeries()
    {
        return loadSeries;
    }

    /**
     * Returns the stored theme code, 0 when nothing has been saved yet.
     */
    public int getThemePreference()
    {
        SharedPreferences prefs = getSharedPreferences
                ("GalnoNo.TARC", MODE_PRIVATE);

        return prefs.getInt("DEFAULT_THEME", 0);
    }

    /**
     * Order of checks: the dashboard asks for log-out, the media player is closed, and a visible
     * overlay is hidden; anything else gets the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            FragmentManager fm = getFragmentManager();
            DashboardFragment dashboardFragment = 
                (DashboardFragment)fm.findFragmentByTag("TARC-DashboardFragment");
            
            // The dashboard is the root screen, so back asks before leaving and does not pop.
            if (dashboardFragment != null && dashboardFragment.isVisible())
            {
                showLogOutDialog();
                return;
            }
            
            MediaPlayFragment mpf = (MediaPlayFragment)
                    getFragmentManager().findFragmentByTag(MediaPlayFragment.TAG);
            if(mpf != null && mpf.isVisible()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.remove(mpf);
                ft.commit();
                // Also pops every back stack entry down to and including the one named by
                // MediaPlayFragment.TAG.
                fm.popBackStack(MediaPlayFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (isOverlayVisible())
            {
                hideOverlay();
                
                NodeNetworkConfigFragment nncFragment = (NodeNetworkConfigFragment)fm.findFragmentByTag("TARC-NodeNetConfigFrag");
                NodeConfigFragment ncFragment = (NodeConfigFragment)fm.findFragmentByTag("TARC-NodeConfigFrag");
    
                // With the overlay over a configuration screen, back closes the overlay and that
                // screen together.
                if (nncFragment != null && nncFragment.isVisible())
                {
                    fm.popBackStack();
                }
                else if (ncFragment != null && ncFragment.isVisible())
                {
                    fm.popBackStack();
                }
                else
                {
                    super.onBackPressed();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch(RuntimeException rte)
        {
            this.handleFault(rte);
        }
    }


    /**
     * When ModuleLicenseChecker.checkModuleInstalled returns true, any configuration change ends
     * transmission and restores the strip colour.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (ModuleLicenseChecker.checkModuleInstalled(MainActivity.this))
        {
            setTransmitting(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.theme_menu, menu);
        return true;
    }

    /**
     * Stores the chosen theme code. The new theme is applied only by onCreateHook, which the toast
     * text presumably points out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        SharedPreferences prefs = getSharedPreferences
                ("GalnoNo.TARC", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        switch (item.getItemId())
        {
            case R.id.mnu_dark:
                edit.putInt("DEFAULT_THEME", 0);
                // commit writes synchronously, so the value is saved before the toast appears.
                edit.commit();
                Toast.makeText(this, R.string.toast_theme_change, Toast.LENGTH_SHORT).show();
                break;
            case R.id.mnu_light:
                edit.putInt("DEFAULT_THEME", 1);
                edit.commit();
                Toast.makeText(this, R.string.toast_theme_change, Toast.LENGTH_SHORT).show();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }
}
