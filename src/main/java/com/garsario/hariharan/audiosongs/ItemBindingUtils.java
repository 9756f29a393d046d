/*
 * inflate runs once per view holder; bind runs each time a holder shows a position.
 */
package com.garsario.hariharan.audiosongs;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes and fills the binding of one dashboard item.
 */
public interface ItemBindingUtils {
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    void bind(ViewDataBinding binding, int position);
}
