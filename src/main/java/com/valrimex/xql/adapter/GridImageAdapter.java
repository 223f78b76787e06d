package com.valrimex.xql.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrimex.xql.R;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the picked pictures, each with a delete mark, followed by an "add" cell while fewer
 * than selectMax are picked. The add cell reports onAddPicClick(0, position), a delete mark
 * onAddPicClick(1, position); a tap on a picture reports onItemClick.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {

    private static final int TYPE_CAMERA = 1;
    private static final int TYPE_PICTURE = 2;

    private LayoutInflater mInflater;
    private Context context;
    private List<LocalMedia> list = new ArrayList<LocalMedia>();
    private int selectMax = 9;
    private onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mItemClickListener;

    public interface onAddPicClickListener {
        void onAddPicClick(int type, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public GridImageAdapter(Context context, onAddPicClickListener mOnAddPicClickListener) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mOnAddPicClickListener = mOnAddPicClickListener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public List<LocalMedia> getData() {
        return list;
    }

    /** Adds one picture; the caller notifies. */
    public void setData(LocalMedia media) {
        list.add(media);
    }

    /**
     * Drops the picture at position; the caller then notifies its removal. When the grid was full
     * the add cell comes back at the end, which is told here.
     */
    public void setRemove(int position) {
        boolean wasFull = list.size() >= selectMax;
        list.remove(position);
        if (wasFull) {
            notifyItemInserted(list.size() + 1);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        ImageView ivDel;
        TextView tvAdd;

        public ViewHolder(View view) {
            super(view);
            mImg = (ImageView) view.findViewById(R.id.iv_grid_image);
            ivDel = (ImageView) view.findViewById(R.id.iv_grid_delete);
            tvAdd = (TextView) view.findViewById(R.id.tv_grid_add);
        }
    }

    @Override
    public int getItemCount() {
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == list.size() ? TYPE_CAMERA : TYPE_PICTURE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.item_grid_image, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == TYPE_CAMERA) {
            // A picture still loading into this recycled cell must not replace the add image.
            Glide.clear(viewHolder.mImg);
            viewHolder.mImg.setImageResource(R.drawable.view_add_pic);
            viewHolder.tvAdd.setVisibility(View.VISIBLE);
            viewHolder.ivDel.setVisibility(View.INVISIBLE);
            viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAddPicClickListener.onAddPicClick(0, viewHolder.getAdapterPosition());
                }
            });
            return;
        }
        viewHolder.tvAdd.setVisibility(View.GONE);
        viewHolder.ivDel.setVisibility(View.VISIBLE);
        // Positions are read when tapped, since removals shift the rows after them.
        viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = viewHolder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    mOnAddPicClickListener.onAddPicClick(1, index);
                }
            }
        });
        LocalMedia media = list.get(position);
        Glide.with(context).load(new File(media.getPath())).centerCrop().into(viewHolder.mImg);
        viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(viewHolder.getAdapterPosition(), v);
                }
            }
        });
    }
}
