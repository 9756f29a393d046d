/*
 * Receives a tapped dashboard item's view and holder from ItemAdapter.
 */
package com.garsario.hariharan.audiosongs;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View itemView, ItemViewHolder itemViewHolder);
}
