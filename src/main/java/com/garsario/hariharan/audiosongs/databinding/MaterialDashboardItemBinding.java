/*
 * Holds the three views of a dashboard item, found once by id under the given root, so whoever
 * binds the item can reach them without searching again.
 */
package com.garsario.hariharan.audiosongs.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsario.hariharan.audiosongs.R;

/**
 * Binding of material_dashboard_item, written by hand.
 */
public class MaterialDashboardItemBinding extends ViewDataBinding {
    public final LinearLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public MaterialDashboardItemBinding(View root) {
        super(root);
        // findViewById returns null for an id the layout lacks, and the field then stays null.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }
}
