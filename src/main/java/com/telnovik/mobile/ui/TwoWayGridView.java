package com.telnovik.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The app-icon grid of the main screen's pages.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
