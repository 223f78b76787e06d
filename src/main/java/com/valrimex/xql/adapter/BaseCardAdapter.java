/*
 * Abstract subclass of Android's BaseAdapter that declares no members of its own.
 */
package com.valrimex.xql.adapter;

import android.widget.BaseAdapter;

public abstract class BaseCardAdapter extends BaseAdapter{
}
