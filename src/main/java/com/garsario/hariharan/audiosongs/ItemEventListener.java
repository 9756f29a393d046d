/*
 * The array is read once, on attach, and its length is the number of items.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Context;

/**
 * What an ItemAdapter asks of its dashboard: the items and how to bind them.
 */
public interface ItemEventListener {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
