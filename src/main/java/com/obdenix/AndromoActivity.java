package com.obdenix;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays out the screen through setContentView() and sets up the action bar; once
 * the screen is created, onToolbarSwatchReady tells it the bar's colours (-1 for none: the bar shows no image to take
 * a swatch from).
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * A screen has a reachable parent when another screen of the app lists it: the app's screens are the entries of
     * activity_000_classes, so with a single entry there is none.
     */
    public static class NavigationHelper {
        public boolean isParentReachable(Activity activity, String theme) {
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return classNames != null && classNames.length > 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by the screen's onCreateOptionsMenu after it has inflated its own items; true shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
