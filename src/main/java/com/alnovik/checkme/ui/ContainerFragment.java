/*
 * Fragment that hosts a stack of child screens in container_framelayout and answers back presses
 * for them. showFragment swaps in a child and commits at once. handleBackPressed lets the topmost
 * child take the press when that child is itself a ContainerFragment, and otherwise pops this
 * container's own back stack. onBackRequested instead records a pending back and notifies
 * registered listeners; the pop for it waits until onResume.
 */
package com.alnovik.checkme.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;

import java.util.List;

public class ContainerFragment extends Fragment implements BackRequestListener {
    /**
     * Created in onActivityCreated and null before that, which onBackRequested checks for.
     */
    protected BackListenerRegistry backListeners = null;
    protected boolean backPressed = false, isReady;
    private View containerView;

    public void setContainerBackground(int resourceId) {
        if (containerView != null) {
            containerView.setBackgroundResource(resourceId);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (addToBackStack == true) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();

        // Runs the commit at once, so the new child is in place and on the back stack when this
        // method returns.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackRequested() {
        backPressed = true;
        if (backListeners != null) {
            backListeners.notifyBackRequested();
        }
    }

    public boolean handleBackPressed() {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null && !childFragments.isEmpty()) {
            // The last entry of getFragments is treated as the topmost child, and a nested
            // container gets the first chance to take the press.
            if (childFragments.get(childFragments.size() - 1) instanceof ContainerFragment &&
                    ((ContainerFragment) childFragments.get(childFragments.size() - 1)).handleBackPressed()) {
                return true;
            } else if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }

    public boolean popChildFragment() {
        boolean result = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            result = true;
            getChildFragmentManager().popBackStack();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in MainTabFragment, the screens pushed here are not restored when the activity is made
        // anew: they were handed their data by setters. The container starts again from its first.
        super.onCreate(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backListeners = new BackListenerRegistry();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.container_fragment, null);
        return containerView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // forward the result to the child fragments
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        // getFragments may return null or contain null entries after removals, so both are
        // checked.
        if (childFragments != null) {
            for (Fragment fragment : childFragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending request from onBackRequested pops at most one child on the next resume, then
        // is cleared so it is not applied again.
        if (backPressed == true) {
            popChildFragment();
            backPressed = false;
        }
    }
}
