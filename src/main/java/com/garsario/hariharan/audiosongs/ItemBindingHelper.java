package com.garsario.hariharan.audiosongs;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsario.hariharan.audiosongs.a.b;

public class ItemBindingHelper implements ItemBindingUtils {
    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new b(inflater.inflate(R.layout.material_dashboard_item, parent, false));
    }

    @Override
    public void bind(ViewDataBinding binding, int position) {
        b itemBinding = (b) binding;
        itemBinding.j.setText(itemBinding.j.getResources().getStringArray(R.array.activity_000_titles)[position]);
    }
}
