/*
 * Shows one found item's title and thumbnail as a clickable card. A click reports the item's index
 * to an OnFoundClickListener. setData binds the index, the image path and the pixel size. The
 * image itself is loaded asynchronously on the found-render queue and handed to a listener, which
 * decides whether to show the bitmap or return it to the pool.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * A card showing one found item. Its bitmap is taken from BitmapBag in onShow and handed back in
 * onHide, or by its load when the card was hidden first.
 */
public class FoundItemView extends CardView implements View.OnClickListener
{
private static final String TAG = "FoundItemView";

public interface OnFoundClickListener
{
void onClick (int index);
}

private int index;
private String pixelPath;
private int pixelWidth, pixelHeight;
private TextView lab;
private ImageView img;
/**
 * True between onShow and onHide; a load that finishes while this is false returns its bitmap to
 * the pool instead of showing it.
 */
private boolean showing;
private Bitmap bmp;

private OnFoundClickListener listener;

public FoundItemView (Context context)
{
	super(context);
	init();
}

public FoundItemView (Context context, AttributeSet attrs)
{
	super(context, attrs);
	init();
}

private void init ()
{
	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	inflater.inflate(R.layout.found_item, this);

	lab = findViewById(R.id.labFound);
	img = findViewById(R.id.imgFound);
	setOnClickListener(this);
}

public void setData (int index, String title, String pixelPath, int pixelWidth, int pixelHeight)
{
	this.index = index;
	this.pixelPath = pixelPath;
	this.pixelWidth = pixelWidth;
	this.pixelHeight = pixelHeight;
    lab.setText(title);
}

public void setOnFoundClickListener (OnFoundClickListener listener)
{
	this.listener = listener;
}

@Override
public void onClick (View v)
{
	if (listener != null) listener.onClick(index);
}

public void onShow ()
{
	// Captured so that a load which finishes after the card was rebound to another index gives its
	// bitmap back instead of showing the wrong image.
	final int savedIndex = index;
	showing = true;
	// The load target is kept in bmp, for onHide to return, only once its load has ended.
	Bitmap target = BitmapBag.getInstance().getBitmap(pixelWidth, pixelHeight);
	BitmapData.loadFromFileAsync(target, pixelPath, AsyncTaskQueue.getFoundRenderInstance(),
	                             new TypedTaskListener<Bitmap>()
	{
		@Override
		public void onFinished (Bitmap result)
		{
			if (savedIndex == index && showing)
			{
				bmp = result;
				img.setImageBitmap(bmp);
			}
			else if (result != null)
			{
				BitmapBag.getInstance().putBitmap(result);
			}
		}
	});
}

public void onHide ()
{
	// bmp is still null when the load has not finished, and then the load listener returns the
	// bitmap itself.
	if (bmp != null)
	{
		img.setImageBitmap(null);
        BitmapBag.getInstance().putBitmap(bmp);
		bmp = null;
	}

	// Cleared after returning bmp, so a load still pending sees the card as hidden.
	showing = false;
}
}
