/*
 * Generic RecyclerView holder that subclasses extend through two hooks. The layout constructor
 * inflates the row against the parent without attaching it, then calls onInitializeView so a
 * subclass can look up its child views. setData installs a click listener that passes the bound
 * object to onItemViewClick.
 */
package com.valrimex.xql.adapter;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    private final String TAG = "RecyclerView_BaseViewHolder";

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public BaseViewHolder(ViewGroup parent, int layoutId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false));
        // Runs before the subclass constructor body, so subclass fields assigned there are still
        // null inside this hook.
        onInitializeView();
    }

    public void onInitializeView(){

    }

    /**
     * This method's own T hides the class's T, so the found view is cast to whatever View type the
     * caller assigns it to.
     */
    public <T extends View> T findViewById(@IdRes int resId){
        return itemView.findViewById(resId);
    }

    //绑定数据到itemView
    public void setData(final T object){
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(object);
            }
        });
    }


    public void onItemViewClick(T object){

    }

}
