package com.garsario.hariharan.audiosongs.a;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsario.hariharan.audiosongs.R;

/**
 * Binding of material_dashboard_item, written by hand.
 */
public class b extends ViewDataBinding {
    // Item root
    public final LinearLayout g;
    // Item image
    public final ImageView f;
    // Item title
    public final TextView j;

    public b(View root) {
        super(root);
        g = root.findViewById(R.id.item_root);
        f = root.findViewById(R.id.item_image);
        j = root.findViewById(R.id.item_title);
    }
}
