/*
 * Passes every onSizeChanged call to one optional listener after the base class handles it, giving
 * only the new width and height; setting a listener replaces the previous one.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports each size change, the first layout included.
 */
class CustomRelativeLayout extends RelativeLayout {
    private OnSizeChangedListener listener;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null)
            listener.sizeChanged(this, w, h);
    }
}
