/*
 * Adapter for the dashboard grid: the item list comes from the event listener when the adapter is
 * attached, and each holder gets its binding and click handler when it is created.
 */
package com.garsario.hariharan.audiosongs;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item for each class name of the dashboard; a tap goes to the click listener unless one is
 * being handled.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemClickListener clickListener;
    private final ItemEventListener eventListener;
    /**
     * Empty until the adapter is attached, so the item count is 0 before then.
     */
    private String[] classNames = new String[0];

    /**
     * The aspect ratio ("16:9") is not applied here: the item layout keeps its art's own shape.
     */
    public ItemAdapter(ItemClickListener clickListener, ItemEventListener eventListener, String aspectRatio) {
        this.clickListener = clickListener;
        this.eventListener = eventListener;
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        classNames = eventListener.getClassNamesArray(recyclerView.getContext());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                eventListener.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        // Set once per holder at creation, not on each bind; the holder itself is passed, so the
        // listener gets the holder as it is at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap is counted, including taps ignored while locked.
                ClickState.clickCount++;
                if (!ClickState.clickLocked) {
                    // Locked before the listener runs, so taps during or after it are dropped
                    // until something resets the lock.
                    ClickState.clickLocked = true;
                    clickListener.onItemClick(view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        eventListener.getItemBindingUtils().bind(holder.binding, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
