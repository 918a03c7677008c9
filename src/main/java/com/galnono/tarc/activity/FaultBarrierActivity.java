package com.galnono.tarc.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import unnamed.NodeException;

/**
 * Base activity that routes runtime exceptions thrown from its lifecycle hooks,
 * as well as uncaught exceptions, to a fault handler.
 */
public class FaultBarrierActivity extends Activity implements Thread.UncaughtExceptionHandler {
    /**
     * Handler that was installed before this activity took over. Non-runtime throwables and
     * exceptions escaping handleFault are passed to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Cleared before onPauseHook runs, so faults raised while pausing or stopped are logged but
     * not toasted.
     */
    private boolean resumed = false; //Record whether this activity is in its onResume state

    /** Log exceptions to the LogCat view  */
    public static void logFault(Throwable e) {
        Log.e("TARC FaultBarrier:",e.getMessage(),e);
    }

    /**
     * Logs the fault and, while the activity is resumed, shows it in a toast.
     * Any exception other than a NodeException is rethrown afterwards.
     */
    public void handleFault(RuntimeException re) {
        logFault(re);

        try {
            if (resumed) {
                Toast.makeText(this, re instanceof NodeException ? re.getMessage() : "Unable to complete action: "+ re.getMessage(), Toast.LENGTH_LONG).show();

            }
        }
        catch(Exception e) {
            Log.e("TARC FaultBarrier:", "Exception occurred while processing fault: " + e.getMessage());
        }
        finally {
            // The rethrow sits in finally, so it happens even when showing the toast fails; only a
            // NodeException is absorbed here.
            if(! (re instanceof NodeException) )
                throw re;
        }
    }

    //Activity hooks for subclasses
    protected void onStartHook() {}
    protected void onResumeHook() {}
    protected void onPauseHook() {}
    protected void onStopHook() {}
    protected void onDestroyHook() {}
    protected void onCreateHook(Bundle savedInstanceState) {}
    protected void onConfigChangedHook(Configuration newConfig) {}
    protected void onBackHook() {}

    //The redefined activity methods

    @Override
    public void onBackPressed(){
        try {
            onBackHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }

        // Reached only when the hook succeeded or raised a NodeException; any other fault leaves
        // through handleFault's rethrow first.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration conf){
        // Framework callbacks run before the hook on create, start, resume and configuration
        // change, and after it on pause, stop, destroy and back.
        super.onConfigurationChanged(conf);

        try {
            onConfigChangedHook(conf);
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //Install this activity as the default uncaught exception handler
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Each activity created replaces the process-wide handler and keeps the one it found,
            // so handlers chain back through earlier activities.
            Thread.setDefaultUncaughtExceptionHandler(this);

            onCreateHook(savedInstanceState);
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            onDestroyHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }

        // The handler found at create is put back, unless a later activity has replaced this one
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            resumed = false;

            onPauseHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            resumed = true;

            onResumeHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            onStartHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }
    }

    @Override
    public void onStop() {
        try {
            onStopHook();
        }
        catch (RuntimeException e)
        {
            handleFault(e);
        }

        super.onStop();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //Runtime exceptions go through the fault handler; anything else is passed to the previous handler
        try {
            if (ex instanceof RuntimeException){
                 handleFault((RuntimeException) ex);
            }   else {
                logFault(ex);
                Toast.makeText(getApplicationContext(),
                        "Unexpected error: " + ex.getMessage() + ". " +
                                   "Application is terminating", Toast.LENGTH_LONG).show();
                defaultHandler.uncaughtException(thread, ex);
            }
        }
        catch (Exception e2)
        {
            // Also reached when handleFault rethrows a non-NodeException, so such exceptions still
            // end at the previous handler; a NodeException stops after logging.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
