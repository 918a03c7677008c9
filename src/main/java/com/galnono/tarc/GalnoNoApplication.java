package com.galnono.tarc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.galnono.tarc.activity.LoginActivity;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.StatusFlags;
import com.galnono.tarc.service.GalnoNoService;
import com.galnono.tarc.service.GalnoNoServiceConnection;
import com.galnono.tarc.service.TwtModuleService;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.DeserializationConfig;

import unnamed.ErrorCode;
import unnamed.ModuleLicenseChecker;
import unnamed.MapperUtil;
import unnamed.NodeException;
import unnamed.GalnoNoApi;
import unnamed.ModuleDiscovery;

/**
 * Android Application class. Used for accessing singletons.
 */
public class GalnoNoApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** command priority of the logged in user's node, -1 when unset */
    private static int userCommandPriority = -1;

    /** Connection handler for bind to GalnoNo Service */
    private GalnoNoServiceConnection serviceConnection;

    /** Instance of the GalnoNo API */
    private static GalnoNoApi api;

    /** Lazily created module discovery instance */
    private static ModuleDiscovery moduleDiscovery;

    private static boolean loggedIn;
    private static boolean connected;
    private static String currentUserId;
    private static String selectedNodeId;
    private static String radioAddress;
    private static Boolean sessionFlag;
    private static StatusFlags batteryStatus;
    /**
     * activateNode and deactivateNode move a node between these two maps under the same id.
     */
    private static ConcurrentHashMap<String, Node> activeNodes;
    private static ConcurrentHashMap<String, Node> inactiveNodes;
    private static boolean mainActivityOpen;
    private static boolean loginActivityOpen;

    /**
     * Null until onCreate runs.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so the static getters can hand out the context.
        appContext = getApplicationContext();
        // Lets the lifecycle callbacks below keep the main and login open flags current.
        registerActivityLifecycleCallbacks(this);

        // Configure Jackson JSON Object Mapper
        MapperUtil.getMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Create containers for active and closed nodes
        activeNodes = new ConcurrentHashMap<String, Node>();
        inactiveNodes = new ConcurrentHashMap<String, Node>();
        // The node maps and battery status exist only after onCreate, so static node methods called
        // earlier dereference null.
        batteryStatus = new StatusFlags();

        // Start the TwtModule service to ensure it runs
        Intent intent = new Intent(this, TwtModuleService.class);
        // Started rather than bound, so the service keeps running apart from any binding.
        startService(intent);

        sessionFlag = ModuleLicenseChecker.checkModuleInstalled(this);

        // Disable hardware option button if device contains one
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forcing this cached flag to false makes the framework treat the device as having no
            // menu key, so the overflow menu is shown on screen.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Any reflection failure is only logged and startup continues.
            Log.e("TARC-GalnoNoApp", "Error", ex);
        }

    }

    /**
     * Get the application context
     *
     * @return Application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Update the command priority of the logged in user's node
     *
     * @param userCommandPriority - command priority of the user's node
     */
    public static void setUserCommandPriority(int userCommandPriority) {
        // Not range checked; -1 means unset, as after reset.
        GalnoNoApplication.userCommandPriority = userCommandPriority;
    }

    /**
     * Sets the selected node id
     *
     * @param selectedNodeId Id of node the user has selected
     */
    public static void setSelectedNodeId(String selectedNodeId) {
        GalnoNoApplication.selectedNodeId = selectedNodeId;
    }

    /**
     * Moves the given node id from closed node list to active node list
     *
     * @param id Node identifier
     */
    public static void activateNode(String id, Node node) {
        // The deleted flag is cleared before the move, and any active node under the same id is
        // replaced.
        node.setDeleted(false);
        inactiveNodes.remove(id);
        activeNodes.put(id, node);
    }

    /**
     * Sets whether the radio connection is up
     *
     * @param connected - True while the radio connection is up
     */
    public static void setConnected(boolean connected) {
        GalnoNoApplication.connected = connected;
    }

    /**
     * Set whether a login to a radio has succeeded.
     *
     * @param loggedIn True after a successful login
     */
    public static void setLoggedIn(boolean loggedIn) {
        GalnoNoApplication.loggedIn = loggedIn;
    }

    /**
     * Return true if the node id exists in either the active or inactive nodes list
     *
     * @param id Node identifier
     * @return True if node exists
     */
    public static boolean hasNode(String id) {
        // Active nodes are checked first, then inactive ones.
        boolean hasNode = activeNodes.containsKey(id);
        if (!hasNode) {
            hasNode = inactiveNodes.containsKey(id);
        }
        return hasNode;
    }

    /**
     * Get node by id from either the active or inactive list
     *
     * @param id Node identifier
     * @return Node with the given id
     */
    public static Node getNode(String id) {
        // Get node by id from containers
        Node node = activeNodes.get(id);
        if (node == null) {
            node = inactiveNodes.get(id);
        }

        // If node is null it was not found
        if (node == null) {
            // A missing id throws instead of returning null, with the id attached as detail.
            NodeException nex = new NodeException(ErrorCode.NODE_NOT_FOUND_ERROR);
            nex.putDetail("ID", id);
            throw nex;
        }

        return node;
    }

    /**
     * Deactivate the node associated with the given id. Moves node from active list to inactive list.
     *
     * @param id Node identifier
     */
    public static void deactivateNode(String id) {
        Node node = activeNodes.get(id);
        // Unknown or already inactive ids are left as they are.
        if (node != null) {
            node.setDeleted(true);
            activeNodes.remove(id);
            inactiveNodes.put(id, node);
        }
    }

    /**
     * Retrieves the GalnoNo API singleton.
     *
     * @return GalnoNo API singleton
     */
    public static GalnoNoApi getApi() {
        // Created on first call; reset clears it so the next call builds a fresh instance.
        if (api == null) {
            api = new GalnoNoApi();
        }
        return api;
    }

    /**
     * Sets the IP address of the radio logged in to
     * @param radioAddress Radio IP address
     */
    public static void setRadioAddress(String radioAddress) {
        GalnoNoApplication.radioAddress = radioAddress;
    }

    /**
     * Retrieves the module discovery singleton.
     *
     * @return Module discovery singleton
     */
    public static ModuleDiscovery getModuleDiscovery() {
        // Created on first use and, unlike the API, kept across reset.
        if (moduleDiscovery == null) {
            moduleDiscovery = new ModuleDiscovery();
        }
        return moduleDiscovery;
    }

    /**
     * Updates the id of the currently logged in user.
     *
     * @param currentUserId - Id of the currently logged in user
     */
    public static void setCurrentUserId(String currentUserId) {
        // Do nothing if the same user is already logged in
        if (!currentUserId.equals(GalnoNoApplication.currentUserId)) {

            // If this is the first time a user has logged in GalnoNoApplication.currentUserId is null
            if (GalnoNoApplication.currentUserId == null) {
                // The argument must not be null, since equals is called on it. On the first login,
                // nodes already loaded stay active.
                GalnoNoApplication.currentUserId = currentUserId;
            }

            // Different user has logged in, prepare for the new user
            else {
                GalnoNoApplication.currentUserId = currentUserId;

                // Deactivate all active nodes
                for (Node node: activeNodes.values()) {
                    node.setDeleted(true);
                    // Stored under getUnitId rather than under its key in the active map.
                    inactiveNodes.put(node.getUnitId(), node);
                }
                // Cleared only after every node has been copied to the inactive map.
                activeNodes.clear();
            }
        }
    }

    /**
     * Returns the currently selected active node
     *
     * @return Currently selected node
     */
    public static Node getSelectedNode() {
        // Null when no node is selected or the selected node is no longer active.
        return selectedNodeId == null ? null : activeNodes.get(selectedNodeId);
    }

    /**
     * Returns the id of the currently selected node
     *
     * @return Node identifier
     */
    public static String getSelectedNodeId() {
        return selectedNodeId;
    }

    /**
     * Returns the module battery status: level, charging and fault
     *
     * @return Battery status
     */
    public static StatusFlags getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Returns the active nodes list as a map
     *
     * @return Active nodes
     */
    public static ConcurrentHashMap<String, Node> getActiveNodes() {
        return activeNodes;
    }

    /**
     * Returns the IP address of the radio logged in to, the host of its media streams
     *
     * @return Radio IP address
     */
    public static String getRadioAddress() {
        return radioAddress;
    }

    /**
     * Return whether the radio connection is up
     *
     * @return True while the radio connection is up
     */
    public static boolean isConnected() { return connected; }

    /**
     * Return whether a login to a radio has succeeded
     *
     * @return True after a successful login, until reset
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Returns the id of the currently logged in user
     *
     * @return User identifier
     */
    public static String getCurrentUserId() { return currentUserId; }

    /**
     * Return the command priority of the logged in user's node
     *
     * @return Command priority, -1 when unset
     */
    public static int getUserCommandPriority() {
        return userCommandPriority;
    }

    /**
     * Resets all application data
     */
    public static void reset() {
        // Inactive nodes, the battery status, the connected flag, the session flag and the module
        // discovery instance are kept.
        api = null;
        loggedIn = false;
        selectedNodeId = null;
        currentUserId = null;
        userCommandPriority = -1;
        radioAddress = null;
        activeNodes.clear();
    }

    /**
     * True from creation to destruction of a MainActivity, tracked by the lifecycle callbacks.
     */
    public static boolean isMainActivityOpen() {
        return mainActivityOpen;
    }

    /**
     * True from creation to destruction of a LoginActivity.
     */
    public static boolean isLoginActivityOpen() {
        return loginActivityOpen;
    }

    /**
     * Send a request to bind to the GalnoNo service and broadcast the result
     */
    public void bindTrellisService() {
        // Binds only once while a connection is held; repeated calls send no broadcast.
        if (serviceConnection == null) {
            serviceConnection = new GalnoNoServiceConnection();
            Intent intent = new Intent(this, GalnoNoService.class);
            boolean success = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The bindService result is broadcast under "binded" whether or not binding succeeded.
            Intent serviceIntent = new Intent("GalnoNoService:BIND.INTENT");
            serviceIntent.putExtra("binded", success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(serviceIntent);
        }
    }

    /**
     * Unbinds the GalnoNo service from the application context
     */
    public void unbindTrellisService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            // Cleared so a later bindTrellisService call can bind again.
            serviceConnection = null;
        }

        // Logged even when nothing was bound.
        Log.d("TARC-GalnoNoApp","GalnoNo Service Unbound");
    }

    /**
     * Get the galnono service from the application context
     *
     * @return GalnoNo Service
     */
    public GalnoNoService getGalnoNoService(){
        // Null while no connection is held.
        return serviceConnection != null ? serviceConnection.getService() : null;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Matched with instanceof, so subclasses of these activities also set the flags.
        if (activity instanceof LoginActivity) {
            loginActivityOpen = true;
        } else if (activity instanceof MainActivity) {
            mainActivityOpen = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Mirrors onActivityCreated so each flag drops when its activity is destroyed.
        if (activity instanceof LoginActivity) {
            loginActivityOpen = false;
        } else if (activity instanceof MainActivity) {
            mainActivityOpen = false;
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }
}
