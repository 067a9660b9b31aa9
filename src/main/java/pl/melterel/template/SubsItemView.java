/*
 * Draws one subscription row by inflating subs_item into itself, showing the SubsData title and
 * price, and passing Buy button taps to an OnSubsClickListener together with that data. Both
 * constructors run init, so the child views exist before setData is called.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SubsItemView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "SubsItemView";

    /**
     * SubsDialog implements this to receive the chosen row's data.
     */
    public interface OnSubsClickListener {
        public void onSubsClick(SubsData data);
    }

    private TextView labName;
    private Button btnBuy;

    private SubsData data;
    private OnSubsClickListener listener;

    public SubsItemView(Context context) {
        super(context);
        init();
    }

    public SubsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inf = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the children directly to this RelativeLayout.
        inf.inflate(R.layout.subs_item, this);

        labName = findViewById(R.id.labSubsItemName);
        labName.setTypeface(Fonts.robotoRegular);

        btnBuy = findViewById(R.id.btnSubsItemBuy);
        btnBuy.setTypeface(Fonts.robotoMedium);
        btnBuy.setOnClickListener(this);
    }

    /**
     * The price becomes the Buy button's label. The data is kept so a click can return it.
     */
    public void setData(SubsData d) {
        data = d;

        labName.setText(data.title);
        btnBuy.setText(data.price);
    }

    public void setOnSubsClickListener(OnSubsClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        // A tap with no listener does nothing. If setData was never called, the listener receives
        // null.
        if (listener != null) {
            listener.onSubsClick(data);
        }
    }
}
