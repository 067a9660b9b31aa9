/*
 * A card for the large first entry of the issue list. It inflates its own layout into itself, sets
 * fonts and wires click handling, then hands all its child views to an ItemController. Every call
 * from the list (data, click listener, show, hide) and every click on the card or its children is
 * forwarded unchanged to that controller, which holds the item's state.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class IssueListMainItemView extends CardView implements IssueListBaseItem, View.OnClickListener {
    private static final String TAG = "IssueListMainItemView";

    public IssueListMainItemView(Context context) {
        super(context);

        init();
    }

    public IssueListMainItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Field initializers run after super() and before the rest of the constructor body, so the
     * controller already exists when init() calls setUI.
     */
    private ItemController controller = new ItemController();

    private void init() {
        // Radius and white background apply to this outer card. The layout is inflated with this
        // as root, so its views become children of this card.
        setRadius(getContext().getResources().getDimensionPixelSize(R.dimen.issueListCardRadius));
        setCardBackgroundColor(getResources().getColor(R.color.white));
        LayoutInflater childLayoutInflater = LayoutInflater.from(getContext());
        childLayoutInflater.inflate(R.layout.issue_list_main_item, this);
        CardView cardIssue = findViewById(R.id.cardIssueMain);
        // The inner card and the progress area start invisible. Nothing in this class shows them
        // again; they are only handed to the controller.
        cardIssue.setVisibility(View.INVISIBLE);
        ImageView imgCover = findViewById(R.id.imgIssueMainCover);
        // This view is the single click listener for the cover image, cover overlay, update label,
        // both buttons, subscribe, cancel and the card itself, so onClick receives every one of
        // them.
        imgCover.setOnClickListener(this);
        View viewCover = findViewById(R.id.viewIssueMainCover);
        viewCover.setOnClickListener(this);
        TextView labCoverUpdate = findViewById(R.id.labIssueMainCoverUpdate);
        labCoverUpdate.setOnClickListener(this);
        TextView labDate = findViewById(R.id.labIssueMainDate);
        labDate.setTypeface(Fonts.robotoRegular);
        TextView labTitle = findViewById(R.id.labIssueMainTitle);
        labTitle.setTypeface(Fonts.robotoRegular);
        TextView labText = findViewById(R.id.labIssueMainText);
        labText.setTypeface(Fonts.robotoRegular);
        Button btnUni1 = findViewById(R.id.btnIssueMainUni1);
        btnUni1.setTypeface(Fonts.robotoMedium);
        btnUni1.setOnClickListener(this);
        Button btnUni2 = findViewById(R.id.btnIssueMainUni2);
        btnUni2.setTypeface(Fonts.robotoMedium);
        btnUni2.setOnClickListener(this);
        Button btnSubscribe = findViewById(R.id.btnIssueMainSubscribe);
        btnSubscribe.setTypeface(Fonts.robotoMedium);
        btnSubscribe.setOnClickListener(this);
        RelativeLayout layProgress = findViewById(R.id.layIssueMainProgress);
        layProgress.setVisibility(View.INVISIBLE);
        TextView labPhase = findViewById(R.id.labIssueMainPhase);
        labPhase.setTypeface(Fonts.robotoRegular);
        TextView labPercent = findViewById(R.id.labIssueMainPercent);
        labPercent.setTypeface(Fonts.robotoRegular);
        // The progress bar gets no font and no listener; it is only passed on to the controller.
        ProgressBar pbProgress = findViewById(R.id.pbIssueMain);
        ImageButton btnCancel = findViewById(R.id.btnIssueMainCancel);
        btnCancel.setOnClickListener(this);
        setOnClickListener(this);

        // Dimension resources are read as pixel sizes for the current device.
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.issueListMainCoverWidth);
        int coverHeight = getResources().getDimensionPixelSize(R.dimen.issueListMainCoverHeight);
        // Cover width and height are the sizes the preview is asked for. The four null slots are
        // views this layout does not have, and the last argument gives the text one line less while
        // the progress shows.
        controller.setUI(cardIssue, imgCover, viewCover, labCoverUpdate, labDate, labTitle, labText, btnUni1, btnUni2, btnSubscribe, layProgress,
                labPhase, labPercent, pbProgress, btnCancel, null, null,
                null, null, coverWidth, coverHeight, true);
    }

    @Override
    public void setData(IssueListData data) {
        controller.setData(data);
    }

    @Override
    public void setClickListener(IssueListItemClickListener clickListener) {
        controller.setClickListener(clickListener);
    }

    @Override
    public void onShow() {
        controller.onShow();
    }

    @Override
    public void onHide() {
        controller.onHide();
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed as is, so the controller tells the sources apart by view
        // instance.
        controller.onClick(v);
    }
}
