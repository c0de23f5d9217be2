/*
 * Makes each Fragment lifecycle, menu and setter call write a line to the flow log. Each override
 * calls LogFlow.logMethod with this.getClass() and its arguments boxed into an array, then
 * delegates to super with the same arguments. LogFlow finds the frame just above its own on the
 * current stack, so the logged method name is the override's own name and the class is the runtime
 * subclass. Values from super are returned unchanged.
 */
package com.briroto.android.logflow;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

/**
 * Simple class for quickly enabling method call logging in classes derived from Android Fragment.
 */
public class LogFragment extends Fragment {
    /**
     * getClass() gives the concrete subclass even inside this constructor, and the frame name is
     * the constructor, so the line reads like "MyFragment.<init>()".
     */
    public LogFragment() {
        super();
        LogFlow.logMethod(this.getClass(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // savedInstanceState is often null on a first creation, and LogFlow prints it as "null".
        LogFlow.logMethod(this.getClass(), new Object[] { savedInstanceState });
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For requestCode 3, resultCode 0 and a null intent, the line is
        // "MyFragment.onActivityResult(3, 0, null)".
        LogFlow.logMethod(this.getClass(), new Object[] { requestCode, resultCode, data });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        // Logged before super attaches, so the line comes first in the attach sequence.
        LogFlow.logMethod(this.getClass(), new Object[] { activity });
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Logs newConfig through its toString output.
        LogFlow.logMethod(this.getClass(), new Object[] { newConfig });
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns super's boolean unchanged.
        LogFlow.logMethod(this.getClass(), new Object[] { item });
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle callback logs before delegating, so the log order follows the framework's
        // call order.
        LogFlow.logMethod(this.getClass(), new Object[] { savedInstanceState });
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The two ints and the boolean are boxed into one array and printed in parameter order.
        LogFlow.logMethod(this.getClass(), new Object[] { transit, enter, nextAnim });
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // menuInfo may be null and then prints as "null".
        LogFlow.logMethod(this.getClass(), new Object[] { menu, v, menuInfo });
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logs both the menu and its inflater.
        LogFlow.logMethod(this.getClass(), new Object[] { menu, inflater });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[] { inflater, container, savedInstanceState });
        // The view from super is passed back as is.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LogFlow.logMethod(this.getClass(), null);
        // Calls that pass null give an empty argument list in the log line.
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu() {
        LogFlow.logMethod(this.getClass(), null);
        // Logs menu teardown before the base method runs.
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        LogFlow.logMethod(this.getClass(), null);
        // Logged before super starts tearing down the view.
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        LogFlow.logMethod(this.getClass(), null);
        // Logged before super detaches the fragment.
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogFlow.logMethod(this.getClass(), new Object[] { hidden });
        // hidden is boxed into the argument array.
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[] { activity, attrs, savedInstanceState });
        // Logs the activity, attrs and bundle in the order given.
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        LogFlow.logMethod(this.getClass(), null);
        // No arguments are logged for this callback.
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogFlow.logMethod(this.getClass(), new Object[] { item });
        // Returns super's boolean unchanged.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        LogFlow.logMethod(this.getClass(), new Object[] { menu });
        // The closed menu is the only logged argument.
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPause() {
        LogFlow.logMethod(this.getClass(), null);
        // Logs the pause before the base call.
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogFlow.logMethod(this.getClass(), new Object[] { menu });
        // Logs the menu before the base method sees it.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        LogFlow.logMethod(this.getClass(), null);
        // Logs the resume before the base call.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogFlow.logMethod(this.getClass(), new Object[] { outState });
        // The bundle is logged before super writes to it.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        LogFlow.logMethod(this.getClass(), null);
        // Logs the start before the base call.
        super.onStart();
    }

    @Override
    public void onStop() {
        LogFlow.logMethod(this.getClass(), null);
        // Logs the stop before the base call.
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[] { view, savedInstanceState });
        // The created view and the bundle are logged in parameter order.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[] { savedInstanceState });
        // Logs the bundle given for state restore.
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        LogFlow.logMethod(this.getClass(), new Object[] { args });
        // Logs the Bundle object, not its entries.
        super.setArguments(args);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        LogFlow.logMethod(this.getClass(), new Object[] { hasMenu });
        // hasMenu is boxed into the argument array.
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        LogFlow.logMethod(this.getClass(), new Object[] { state });
        // Logs the saved state through its toString output.
        super.setInitialSavedState(state);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        LogFlow.logMethod(this.getClass(), new Object[] { menuVisible });
        // menuVisible is boxed into the argument array.
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setRetainInstance(boolean retain) {
        LogFlow.logMethod(this.getClass(), new Object[] { retain });
        // retain is boxed into the argument array.
        super.setRetainInstance(retain);
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        LogFlow.logMethod(this.getClass(), new Object[] { fragment, requestCode });
        // The target and the request code are logged together.
        super.setTargetFragment(fragment, requestCode);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogFlow.logMethod(this.getClass(), new Object[] { isVisibleToUser });
        // isVisibleToUser is boxed into the argument array.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void startActivity(Intent intent) {
        LogFlow.logMethod(this.getClass(), new Object[] { intent });
        // Logs the intent before super starts the activity.
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogFlow.logMethod(this.getClass(), new Object[] { intent, requestCode });
        // Logs the intent and the request code before super starts the activity.
        super.startActivityForResult(intent, requestCode);
    }
}
