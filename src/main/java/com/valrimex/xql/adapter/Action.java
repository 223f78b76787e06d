/*
 * Single-method callback interface that takes no arguments and returns nothing.
 */
package com.valrimex.xql.adapter;

public interface Action {
    void onAction();
}
