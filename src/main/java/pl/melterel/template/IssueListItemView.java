/*
 * Shows one issue as a row card in the issue list. The constructor inflates the layout, sets
 * fonts, and sends clicks from the card, the cover parts and the buttons to its own onClick. It
 * then hands every view to an ItemController along with a fixed cover size. Each IssueListBaseItem
 * method, and onClick, just passes through to that controller. The Fonts fields have to be
 * initialised before construction, since their values are read here.
 */
package pl.melterel.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class IssueListItemView extends CardView implements IssueListBaseItem, View.OnClickListener
{
private static final String TAG = "IssueListItemView";

private ItemController controller;

public IssueListItemView (Context context)
{
	super(context);

	setRadius(context.getResources().getDimensionPixelSize(R.dimen.issueListCardRadius));
	setCardBackgroundColor(getResources().getColor(R.color.white));

	LayoutInflater inflater = LayoutInflater.from(context);
	inflater.inflate(R.layout.issue_list_item, this);

	CardView cardCover = findViewById(R.id.cardIssueItem);
	// The cover card starts hidden, and the controller receives it to manage.
	cardCover.setVisibility(INVISIBLE);

	ImageView imgCover = findViewById(R.id.imgIssueItemCover);
	imgCover.setOnClickListener(this);

	// The cover overlay and the update label are both given to the controller, whose onClick tells
	// them apart from the other views.
	View viewCover = findViewById(R.id.viewIssueItemCover);
	viewCover.setOnClickListener(this);

	TextView labCoverUpdate = findViewById(R.id.labIssueItemCoverUpdate);
	labCoverUpdate.setOnClickListener(this);

	TextView labDate = findViewById(R.id.labIssueItemDate);
	labDate.setTypeface(Fonts.robotoRegular);

	TextView labTitle = findViewById(R.id.labIssueItemTitle);
	labTitle.setTypeface(Fonts.robotoRegular);

	TextView labText = findViewById(R.id.labIssueItemText);
	labText.setTypeface(Fonts.robotoRegular);

	Button btnUni1 = findViewById(R.id.btnIssueItemUni1);
	btnUni1.setTypeface(Fonts.robotoMedium);
	btnUni1.setOnClickListener(this);

	Button btnUni2 = findViewById(R.id.btnIssueItemUni2);
	btnUni2.setTypeface(Fonts.robotoMedium);
	btnUni2.setOnClickListener(this);

	RelativeLayout layProgress = findViewById(R.id.layIssueItemProgress);
	layProgress.setVisibility(INVISIBLE);

	TextView labPhase = findViewById(R.id.labIssueItemPhase);
	labPhase.setTypeface(Fonts.robotoRegular);

	TextView labPercent = findViewById(R.id.labIssueItemPercent);
	labPercent.setTypeface(Fonts.robotoRegular);

	ProgressBar pbProgress = findViewById(R.id.pbIssueItem);

	ImageButton btnCancel = findViewById(R.id.btnIssueItemCancel);
	btnCancel.setOnClickListener(this);

	// Clicks on the card outside its children also reach the controller.
	setOnClickListener(this);

	int coverWidth, coverHeight;

	// The cover size comes from fixed dimensions, unlike the dialog's phone layout, which derives
	// it from its own size.
	coverWidth = getResources().getDimensionPixelSize(R.dimen.issueListItemCoverWidth);
	coverHeight = getResources().getDimensionPixelSize(R.dimen.issueListItemCoverHeight);

	controller = new ItemController();
	// The update and delete layouts are null because the list item has none. true gives the text
	// one line less while the progress shows.
	controller.setUI(cardCover, imgCover, viewCover, labCoverUpdate, labDate, labTitle, labText, btnUni1, btnUni2,
	                 null, layProgress, labPhase, labPercent, pbProgress, btnCancel,
	                 null, null, null, null, coverWidth, coverHeight, true);
}

public void setData (IssueListData data)
{
	controller.setData(data);
}

/**
 * onShow and onHide are meant to come in pairs, as the list shows and hides the row.
 */
public void onShow ()
{
	controller.onShow();
}

public void onHide ()
{
	controller.onHide();
}

public void setClickListener (IssueListItemClickListener listener)
{
	controller.setClickListener(listener);
}

@Override
public void onClick (View v)
{
	controller.onClick(v);
}
}
