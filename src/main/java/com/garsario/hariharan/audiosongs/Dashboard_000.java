/*
 * Configures and drives a dashboard screen whose grid items each open another activity. The many
 * overrides hand fixed settings (toolbar, share action, layout spans, decoration, ads, background)
 * to the DashboardActivity base class. A click maps the item's adapter position to a class name in
 * the activity_000_classes array, launches it through ActivityLauncher, then clears the shared
 * ClickState. When transitionsEnabled is set, the clicked item's views first get shared-element
 * transition names that depend on the app bar layout declared by the target activity.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsario.hariharan.audiosongs.databinding.MaterialDashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard with grid of items.
 */
public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemEventListener {

    private static final boolean rootDashboard = true;
    private boolean toolbarEnabledFlag = true;

    private boolean titleShown = true;

    private static ItemBindingHelper itemBindingUtils;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
     * above it are finished, so the existing instance comes to the front instead of a second copy
     * being stacked.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // Releases drawable callbacks and removes the child views of the given view tree
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are unbound before removeAllViews runs, because once the views are
                // removed getChildCount is zero and the nested views would never be reached.
                for (int i = 0; i < group.getChildCount(); i++) {
                    unbindDrawables(group.getChildAt(i));
                }
                group.removeAllViews();
            }
        }
    }

    /**
     * Class.cast lets a null binding through as null, but any binding of another type throws
     * ClassCastException, so callers must pass the item binding this dashboard creates.
     */
    public MaterialDashboardItemBinding getBinding(ViewDataBinding dataBinding) {
        return MaterialDashboardItemBinding.class.cast(dataBinding);
    }

    public Class<MaterialDashboardItemBinding> getItemBindingClass() {
        return MaterialDashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The helper is created lazily and held in a static field, so every instance of this
        // dashboard shares the one object for the life of the process.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingHelper();
        }
        return itemBindingUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(this, this, "16:9");
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // rootDashboard is the constant true, so this always returns false and the &&
        // short-circuits before navigationHelper is consulted.
        return !isRootDashboard() && navigationHelper.isParentAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * Reads the same resource array as getParentClassNamesArray, through the given context rather
     * than this activity's resources.
     */
    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The class name is picked by index from the resource array, so the adapter's item order must
     * match the order of activity_000_classes; position 2 launches the third class listed.
     */
    public void onItemClick(final View itemView, final int position, final long viewHolderId, final ViewDataBinding dataBinding) {
        String[] activityTitlesArray = getResources().getStringArray(R.array.activity_000_titles);
        String[] activityClassesArray = getResources().getStringArray(R.array.activity_000_classes);
        // A position outside the class array (such as NO_POSITION, -1) launches nothing and leaves
        // the click state as it was.
        if (position >= 0 && position < activityClassesArray.length) {
            String className = activityClassesArray[position];

            if (transitionsEnabled) {
                // Determine the app bar style
                Class activityClass = ScreenUtils.getActivityClass(this, className);
                // For example, a target using collapsing_app_bar_no_image gives collapsingFlag
                // true and backgroundImageFlag false, so the item image is paired with
                // "app_bar_layout" and the title with "collapsing_toolbar".
                int activityLayout = ScreenUtils.getAttributeResourceId(activityClass, R.attr.app_bar_layout);
                boolean collapsingFlag = activityLayout == R.layout.collapsing_app_bar_with_image || activityLayout == R.layout.collapsing_app_bar_no_image;
                boolean backgroundImageFlag = !(activityLayout == R.layout.standard_app_bar_no_image || activityLayout == R.layout.collapsing_app_bar_no_image);

                MaterialDashboardItemBinding binding = getBinding(dataBinding);

                if (binding.itemRoot != null) {
                    // Adding viewHolderId to each name keeps the transition names of different
                    // grid items from colliding.
                    ViewCompat.setTransitionName(binding.itemRoot, "item_root_" + viewHolderId);
                }
                if (binding.itemImage != null) {
                    ViewCompat.setTransitionName(binding.itemImage, "item_image_" + viewHolderId);
                }

                // Get the status bar and nav bar
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> pairsList = new ArrayList<>(8);

                if (binding.itemImage != null) {
                    // Determine the activity image transition name
                    boolean haveBackgroundImage = true;
                    // An ImageView showing only a ColorDrawable counts as having no image, so it
                    // falls back to the app bar target name even when the target layout has an
                    // image.
                    if (binding.itemImage instanceof ImageView) {
                        haveBackgroundImage = !(binding.itemImage.getDrawable() instanceof ColorDrawable);
                    }
                    pairsList.add(Pair.create(binding.itemImage, (haveBackgroundImage && backgroundImageFlag) ? "activity_image" : "app_bar_layout"));
                }
                if (binding.itemTitle != null) {
                    ViewCompat.setTransitionName(binding.itemTitle, "item_title_" + viewHolderId);
                    pairsList.add(Pair.create(binding.itemTitle, collapsingFlag ? "collapsing_toolbar" : "toolbar"));
                }
                // The system bar backgrounds and the toolbar are paired too, so they are matched
                // to their counterparts in the launched activity.
                pairsList.add(Pair.create(statusBar, "android:status:background"));
                pairsList.add(Pair.create(navigationBar, "android:navigation:background"));
                pairsList.add(Pair.create(toolbar, "toolbar"));

                Pair<View, String>[] pairsArray = new Pair[pairsList.size()];
                pairsList.toArray(pairsArray);
            }

            // Start the activity
            ActivityLauncher.launch(this, className);

            // Unlock click
            ClickState.clickLocked = false;
            ClickState.clickCount = 0;
        }
    }

    @Override
    public void onItemClick(final View itemView, final ItemViewHolder itemViewHolder) {
       // Uses the holder's item id as the transition-name suffix and its binding for the views.
       onItemClick(itemView, itemViewHolder.getAdapterPosition(), itemViewHolder.getItemId(), itemViewHolder.binding);
    }
}
