// Stand-in for karumi's header adapter (com.karumi.headerrecyclerview), which no registry serves:
// a RecyclerView adapter with an optional header row and the items (F, the footer's type, is not
// shown: the app sets no footer).
package com.karumi.headerrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public abstract class HeaderRecyclerViewAdapter<VH extends RecyclerView.ViewHolder, H, T, F>
        extends RecyclerView.Adapter<VH> {

    static final int TYPE_HEADER = -2;
    static final int TYPE_ITEM = -1;

    private H header;
    private List<T> items = new ArrayList<>();

    public void setHeader(H header) {
        this.header = header;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public boolean isHeaderPosition(int position) {
        return header != null && position == 0;
    }

    @Override
    public int getItemCount() {
        return (header != null ? 1 : 0) + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) return onCreateHeaderViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    /** Items are bound at their adapter position, which counts the header row. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (isHeaderPosition(position)) onBindHeaderViewHolder(holder, position);
        else onBindItemViewHolder(holder, position);
    }

    protected abstract VH onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected void onBindHeaderViewHolder(VH holder, int position) {
    }

    protected abstract void onBindItemViewHolder(VH holder, int position);
}
