/*
 * Builds a dashboard screen in onCreate: the subclass supplies the layout, the optional toolbar
 * becomes the action bar, and the grid gets its column count and adapter from subclass methods. An
 * optional share item offers a link to the app's store page.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/**
 * A screen showing a grid of items in the layout's RecyclerView.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById, since the toolbar and the recycler view come from this
        // layout.
        setContentView();
        transitionsEnabled = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            // After setActionBar the toolbar is the action bar, so getActionBar() on the next line
            // is not null.
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            // The link is built from the package name, so it always matches the installed
            // application id.
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            // A menu item that holds an Intent starts it when tapped if nothing else handles the
            // tap, so no click code is needed; the chooser lets the user pick the app to share
            // with.
            menu.add(R.string.share).setIntent(Intent.createChooser(share, getString(R.string.share)))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Returning true makes the menu show.
        return true;
    }

    protected abstract void setContentView();

    protected abstract ItemAdapter createAdapter();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean isRootDashboard();

    public abstract String[] getParentClassNamesArray();
}
