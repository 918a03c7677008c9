/*
 * Base fragment that routes every lifecycle callback through a matching protected hook that
 * subclasses override instead of the framework method. Each override calls super first and then
 * runs its hook inside a try. A RuntimeException thrown by the hook goes to handleError, which
 * passes it to the host FaultBarrierActivity if one is attached and rethrows it otherwise. The
 * barrier reference is captured in onAttach and cleared in onDetach, so only hooks that run
 * between those two calls can report to it.
 */
package com.galnono.tarc.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.galnono.tarc.activity.FaultBarrierActivity;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment
{
    /**
     * Non-null only while attached to a host that is a FaultBarrierActivity; any other host leaves
     * it null, so hook failures are rethrown.
     */
    private FaultBarrierActivity faultBarrier;

    protected void handleStart()
    {
    }

    protected void handleAttach(Activity activity)
    {
    }

    protected void handleConfigurationChanged(Configuration newConfig)
    {
    }

    protected void handleCreate(Bundle b)
    {
    }

    protected void handleError(RuntimeException e)
    {
        // handle runtime error thrown during a lifecycle method by reporting it to the fault barrier
        if (faultBarrier == null)
        {
            Log.e("TARC-BaseFragment", "No fault barrier while handling exception");
            // Without a barrier the exception propagates unchanged to the framework caller.
            throw e;
        }
        faultBarrier.handleFault(e);
    }

    protected void handleResume()
    {
    }

    protected void handleActivityCreated(Bundle savedInstanceState)
    {
    }

    protected void handlePause()
    {
    }

    protected void handleStop()
    {
    }

    protected void handleDestroyView()
    {
    }

    protected void handleDestroy()
    {
    }

    protected void handleDetach()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The super call sits outside the try, so exceptions from the framework itself bypass
        // handleError; only hook failures are routed.
        try
        {
            handleActivityCreated(savedInstanceState);
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Checked before handleAttach runs, so a failure inside handleAttach can already reach
            // the barrier.
            if (activity instanceof FaultBarrierActivity)
            {
                this.faultBarrier = (FaultBarrierActivity) activity;
            }
            handleAttach(activity);
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            handleConfigurationChanged(newConfig);
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            handleCreate(savedInstanceState);
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            handleDestroy();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            handleDestroyView();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            // Cleared before handleDetach runs, so an exception thrown from handleDetach finds no
            // barrier and is rethrown.
            this.faultBarrier = null;

            // clear the child fragment manager so it is not reused after detach
            try
            {
                // Reflection on a private framework field; if the field is missing or cannot be
                // set, the exception is only logged and handleDetach still runs.
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            }
            catch (Exception e)
            {
                Log.e("TARC-BaseFragment", "Error setting mChildFragmentManager field", e);
            }
            handleDetach();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            handlePause();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            handleResume();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            handleStart();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            handleStop();
        }
        catch (RuntimeException e)
        {
            handleError(e);
        }
    }
}
