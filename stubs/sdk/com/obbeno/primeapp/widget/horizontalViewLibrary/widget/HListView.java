// Stand-in for the horizontal list library's HListView: a horizontal list without header views.
package com.obbeno.primeapp.widget.horizontalViewLibrary.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This list takes no header views. */
    public int getHeaderViewsCount() {
        return 0;
    }
}
