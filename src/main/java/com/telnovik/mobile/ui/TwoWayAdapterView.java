/*
 * A GridView subclass whose setOnItemClickListener takes this class's own listener type. It wraps
 * that listener in a platform listener, which passes this view as the parent together with the
 * platform's view, position and id.
 */
package com.telnovik.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The grid's adapter view: a platform grid whose item clicks go to a TwoWayAdapterView listener.
 */
public class TwoWayAdapterView<T extends ListAdapter> extends GridView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes TwoWayAdapterView.this rather than the platform parent, so the listener
                // receives this class's type; a null listener makes every tap throw.
                listener.onItemClick(TwoWayAdapterView.this, view, position, id);
            }
        });
    }
}
