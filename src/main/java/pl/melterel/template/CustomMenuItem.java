/*
 * Builds a clickable horizontal row holding one medium-appearance TextView, whose first text is
 * read from the layout attributes. The row is its own click listener and passes itself on, so the
 * receiver can tell items apart by view id.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drawer menu entry: a label taken from android:text; a click reports the item to its listener.
 */
class CustomMenuItem extends LinearLayout implements View.OnClickListener {
    private TextView labText;
    private CustomMenuItemClickListener listener;

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        labText = new TextView(context);
        labText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // The attribute array has one entry, so index 0 is android:text; recycle hands the array
        // back for reuse.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        labText.setText(a.getText(0));
        a.recycle();
        addView(labText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setOnClickListener(this);
    }

    public void setClickListener(CustomMenuItemClickListener l) {
        listener = l;
    }

    public void setText(String text) {
        labText.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onMenuItemClick(this);
    }
}
