/*
 * Shows one issue's details in a dialog, using the tablet or the phone layout, with all display
 * logic handed to an ItemController. show stores the data and then shows the dialog. onCreate
 * wires every view, and once the main layout reports its size it works out the cover size and
 * gives the controller its views, the data and onShow. Dismissing calls the controller's onHide.
 * Clicks on every wired view go to controller.onClick, and setClickListener wraps the caller's
 * listener to filter what reaches it.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

public class IssueDialog extends Dialog implements View.OnClickListener
{
/**
 * Set by show before the dialog appears, and read in sizeChanged and in the cover-click handler.
 */
private IssueListData data;
private ItemController controller;
private RelativeLayout layUpdate1, layUpdate2, layDelete1, layDelete2;
private CustomRelativeLayout layMain;

public IssueDialog (Context context)
{
	super(context);
	// Created in the constructor, so setClickListener works before onCreate has run.
	controller = new ItemController();
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	// Android needs window features to be requested before setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	setContentView(Utils.isTablet ? R.layout.issue_dialog_tablet : R.layout.issue_dialog_phone);

	WindowManager.LayoutParams params = getWindow().getAttributes();
	// Tablets get a fixed size from dimensions; phones fill the screen.
	params.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
	params.height = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogHeight) : WindowManager.LayoutParams.MATCH_PARENT;
	getWindow().setAttributes(params);

	final CardView cardCover = findViewById(R.id.cardIssueDialogCover);
	cardCover.setVisibility(View.INVISIBLE);

	final ImageView imgCover = findViewById(R.id.imgIssueDialogCover);
	imgCover.setOnClickListener(this);

	TextView labDate = findViewById(R.id.labIssueDialogDate);
	labDate.setTypeface(Fonts.robotoRegular);

	TextView labTitle = findViewById(R.id.labIssueDialogTitle);
	labTitle.setTypeface(Fonts.robotoRegular);

	TextView labText = findViewById(R.id.labIssueDialogText);
	labText.setTypeface(Fonts.robotoRegular);

	Button btnUni1 = findViewById(R.id.btnIssueDialogUni1);
	btnUni1.setTypeface(Fonts.robotoMedium);
	btnUni1.setOnClickListener(this);

	Button btnUni2 = findViewById(R.id.btnIssueDialogUni2);
	btnUni2.setTypeface(Fonts.robotoMedium);
	btnUni2.setOnClickListener(this);

	final RelativeLayout layProgress = findViewById(R.id.layIssueDialogProgress);
	layProgress.setVisibility(View.INVISIBLE);

	final TextView labPhase = findViewById(R.id.labIssueDialogPhase);
	labPhase.setTypeface(Fonts.robotoRegular);

	final TextView labPercent = findViewById(R.id.labIssueDialogPercent);
	labPercent.setTypeface(Fonts.robotoRegular);

	final ProgressBar pbProgress = findViewById(R.id.pbIssueDialog);

	ImageButton btnCancel = findViewById(R.id.btnIssueDialogCancel);
	btnCancel.setOnClickListener(this);

	layUpdate1 = findViewById(R.id.layIssueDialogUpdate1);
	layUpdate1.setOnClickListener(this);

	layUpdate2 = findViewById(R.id.layIssueDialogUpdate2);
	layUpdate2.setOnClickListener(this);

	layDelete1 = findViewById(R.id.layIssueDialogDelete1);
	layDelete1.setOnClickListener(this);

	layDelete2 = findViewById(R.id.layIssueDialogDelete2);
	layDelete2.setOnClickListener(this);

	// Only the phone layout has a toolbar, and its back arrow dismisses the dialog.
	if (!Utils.isTablet)
	{
		Toolbar toolbar = findViewById(R.id.toolbarIssueDialog);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				dismiss();
			}
		});
		toolbar.setTitle(R.string.issue_dialog_title);
	}

	setOnDismissListener(new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss (DialogInterface dialog)
		{
			// Pairs with the controller.onShow in sizeChanged.
			controller.onHide();
		}
	});

	layMain = findViewById(R.id.layIssueDialogMain);
	// Views are only bound once the main layout has a size, because the phone cover size depends
	// on it. Each size change binds them again.
	layMain.setOnSizeChangedListener(new OnSizeChangedListener()
	{
		@Override
		public void sizeChanged (Object sender, int newWidth, int newHeight)
		{
			int coverWidth, coverHeight;

			if (Utils.isTablet)
			{
				coverWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverWidth);
				coverHeight = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverHeight);
			}
			else
			{
				// The phone cover takes the layout size minus fixed margins; for example a width
				// of 1080 with margins of 96 gives 984.
				coverWidth = newWidth - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneHorMargins);
				coverHeight = newHeight - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneOtherHeight);
			}

			// The dialog also has the update and delete layouts, and false keeps its text at full
			// length while the progress shows.
			controller.setUI(cardCover, imgCover, null, null, labDate, labTitle, labText, btnUni1, btnUni2,
			                 null, layProgress, labPhase, labPercent, pbProgress, btnCancel, layUpdate1,
			                 layUpdate2, layDelete1, layDelete2, coverWidth, coverHeight, false);

			controller.setData(data);
			controller.onShow();
		}
	});
}

public void setClickListener (final IssueListItemClickListener listener)
{
	// The caller's listener is wrapped so that card and subscribe clicks are dropped, and a cover
	// click is turned into a first-button click.
	controller.setClickListener(new IssueListItemClickListener()
	{
		@Override
		public void onCardClick(String id)
		{
		}

		@Override
		public void onCoverClick(String id)
		{
			// For a single-format issue, a cover tap acts as universal button 1; for a
			// multi-format issue it does nothing.
			if (!data.isMultiFormat())
			{
				if (listener != null) listener.onButtonUniClick(id, 1);
			}
		}

		@Override
		public void onButtonUniClick (String id, int idx)
		{
			if (listener != null) listener.onButtonUniClick(id, idx);
		}

		@Override
		public void onButtonUpdateClick (String id, int idx)
		{
			if (listener != null) listener.onButtonUpdateClick(id, idx);
		}

		@Override
		public void onButtonDeleteClick (String id, int idx)
		{
			if (listener != null) listener.onButtonDeleteClick(id, idx);
		}

		@Override
		public void onButtonSubscribeClick(String id) {}

		@Override
		public void onButtonCancelClick (String id)
		{
			if (listener != null) listener.onButtonCancelClick(id);
		}
	});
}

public void show (IssueListData listData)
{
	data = listData;
	// data must be set before super.show, since onCreate's size listener reads it.
	super.show();
}

@Override
public void onClick (View v)
{
	controller.onClick(v);
}
}
