/*
 * Builds each dashboard item from the material_dashboard_item layout and sets its title from the
 * activity_000_titles array by position.
 */
package com.garsario.hariharan.audiosongs;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsario.hariharan.audiosongs.databinding.MaterialDashboardItemBinding;

public class ItemBindingHelper implements ItemBindingUtils {
    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return new MaterialDashboardItemBinding(inflater.inflate(R.layout.material_dashboard_item, parent, false));
    }

    @Override
    public void bind(ViewDataBinding binding, int position) {
        MaterialDashboardItemBinding itemBinding = (MaterialDashboardItemBinding) binding;
        // The position must be below the array's length, or the lookup throws.
        itemBinding.itemTitle.setText(itemBinding.itemTitle.getResources().getStringArray(R.array.activity_000_titles)[position]);
    }
}
