package com.valrimex.xql.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrimex.xql.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for a RefreshRecyclerView: the items, each bound through its
 * BaseViewHolder's setData, then (once there are items) one footer row that reads "loading" while
 * more may come, or "no more" after showNoMore. RefreshRecyclerView loads more when the footer
 * comes into view.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private final List<T> mData = new ArrayList<T>();
    private boolean noMore;

    public RecyclerAdapter(Context context) {
    }

    public abstract BaseViewHolder<T> onCreateBaseViewHolder(ViewGroup parent, int viewType);

    /** Shows exactly the given items, in place of the ones shown before. */
    public void addAll(List<T> items) {
        mData.clear();
        mData.addAll(items);
        noMore = false;
        notifyDataSetChanged();
    }

    public void add(T item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    public void showNoMore() {
        noMore = true;
        if (!mData.isEmpty()) {
            notifyItemChanged(mData.size());
        }
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    public boolean isNoMore() {
        return noMore;
    }

    public boolean isFooter(int position) {
        return !mData.isEmpty() && position == mData.size();
    }

    @Override
    public int getItemCount() {
        return mData.isEmpty() ? 0 : mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new BaseViewHolder<Object>(parent, R.layout.view_recycler_footer);
        }
        return onCreateBaseViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (!isFooter(position)) {
            holder.setData(mData.get(position));
            return;
        }
        ProgressBar progress = (ProgressBar) holder.itemView.findViewById(R.id.view_footer_progress);
        TextView text = (TextView) holder.itemView.findViewById(R.id.view_footer_text);
        progress.setVisibility(noMore ? View.GONE : View.VISIBLE);
        text.setText(noMore ? "没有更多了" : "正在加载...");
    }
}
