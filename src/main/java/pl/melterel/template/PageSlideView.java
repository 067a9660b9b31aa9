/*
 * Shows a list of PDF pages as a horizontal pager that keeps only three page views, for the
 * previous, current and next entries, inside a custom scroll view. After setData, show lays the
 * views side by side, snaps the scroll to the current page and queues preview and content render
 * tasks on the shared PDF render queue. Touch events arrive through dispatch, and on release the
 * drag either pages or snaps back. When an animated page scroll ends, onScrollFinished rotates the
 * three views so the one now in sight becomes the center, then lays them out and renders again.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PageSlideView extends RelativeLayout implements CustomScrollView.CustomScrollFinishedListener,
		PageView.OnPageClickListener
{
	private final static String TAG = "PageSlideView";
	private final static long scrollDuration = 300;

	public interface PageSlideListener
	{
		void onPageClick();
		void onPageChanged(int pagerIndex);
	}

	// order in which the left, center and right page tasks are queued, per scroll direction
	private final static int[][] taskIndex = {{1, 0, 2}, {2, 0, 1}};

	private PageSlideListener listener;
	private PdfDocument doc;
	private int width, height;
	/**
	 * A value of -1 means nothing has been shown yet, so the first call to show always jumps
	 * instead of animating.
	 */
	private int pageIndex = -1;
	private ArrayList<Integer> pageIndexes;
	private int pageCount;

	/**
	 * Pixel distance past the center page's position that a released drag must cross in
	 * decideScroll to change page.
	 */
	private int scrollZone;	// leads to next/prev page
	/**
	 * These three references are swapped in onScrollFinished, so one PageView object takes each
	 * role in turn.
	 */
	private PageView lp;      // leftPage --
    private PageView cp;    // centerPage --> pager
    private PageView rp;   // rightPage ++
    private CustomScrollView scr;
    
    private Direction direction;

    public PageSlideView(Context context) 
    {
        super(context);
        init();
    }
    
    public PageSlideView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	init();
    }

    private void init()
    {
        scr = new CustomScrollView(getContext());
        lp = new PageView(getContext());
        cp = new PageView(getContext());
        rp = new PageView(getContext());
    	
    	RelativeLayout.LayoutParams relParams;
    	
    	// In the layout editor no children are added and no click listeners are set.
    	if(!isInEditMode())
    	{
	    	relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	addView(scr, relParams);
	    	
	    	scr.addChild(lp);
	    	scr.addChild(cp);
	    	scr.addChild(rp);
	    	
	    	lp.setOnPageClickListener(this);
	    	cp.setOnPageClickListener(this);
	    	rp.setOnPageClickListener(this);
    	}
    	
    	scrollZone = getResources().getDimensionPixelSize(R.dimen.scroll_zone);
    	
    	direction = Direction.dirForward;
	}
    
    public void setData(ArrayList<Integer> pageIndexes, PdfDocument doc, int width, int height)
    {    	
    	// Only a change of document or size is acted on; otherwise the call returns before any
    	// field, pageIndexes included, is replaced.
    	if(doc == this.doc && width == this.width && height == this.height)
    		return;
    	
		this.pageIndexes = pageIndexes;
		this.doc = doc;
        this.width = width;
        this.height = height;
        
    	pageCount = pageIndexes.size();
    	
    	scr.enableScrolling(true, false);
    	scr.setSize(width, height);
    }
    
    public void setPageSlideListener(PageSlideListener listener)
    {
    	this.listener = listener;
    }
    
    private void setPageIndex(int pageIndex)
    {
    	this.pageIndex = pageIndex;
    	
    	if(listener != null)
    		listener.onPageChanged(pageIndex);
    } 
     
    private void setViews()
    {
    	// Without a size nothing is laid out, so show must follow setData.
    	if(width <= 0 || height <= 0)
    		return;
    	
    	int x = 0, y = 0;
    	

    	// With width 1080 and pageIndex 5, lp sits at x 0, cp at 1080 and rp at 2160; on pageIndex
    	// 0 lp is collapsed to 0x0 and cp starts at 0.
    	if(pageIndex > 0 && pageIndex <= pageCount)
    	{
    		setAbsoluteLayoutParams(lp, width, height, x, y);
        	x += width;
    		lp.setData(this, pageIndexes.get(pageIndex - 1), width, height);
    	}
    	else
    		setAbsoluteLayoutParams(lp, 0, 0, 0, 0);
    	
    	setAbsoluteLayoutParams(cp, width, height, x, y);
    	x += width;
    	if(pageIndex < pageCount)
    		cp.setData(this, pageIndexes.get(pageIndex), width, height);
    	
    	// On the last entry rp is collapsed, leaving nothing to the right of cp.
    	if(pageIndex < pageCount - 1)
    	{
    		setAbsoluteLayoutParams(rp, width, height, x, y);
    		rp.setData(this, pageIndexes.get(pageIndex + 1), width, height);
    	}
    	else
    		setAbsoluteLayoutParams(rp, 0, 0, 0, 0);
    	
    	scr.calculateSize();
    }
    
	private void setAbsoluteLayoutParams(final View v, final int w, final int h, final int x, final int y)
    {
    	v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
    }
     
    private void renderViews()
    {
    	BitmapQueueAsyncTask[] preview = new BitmapQueueAsyncTask[3];
    	BitmapQueueAsyncTask[] content = new BitmapQueueAsyncTask[3];
    	
    	// For the row {1, 0, 2} the center task goes to slot 0, the left to slot 1 and the right
    	// to slot 2.
    	preview[taskIndex[direction.ordinal()][0]] = lp.renderPreview(true);    
    	preview[taskIndex[direction.ordinal()][1]] = cp.renderPreview(true);    
    	preview[taskIndex[direction.ordinal()][2]] = rp.renderPreview(true);    

    	content[taskIndex[direction.ordinal()][0]] = lp.renderContent(false);    
    	content[taskIndex[direction.ordinal()][1]] = cp.renderContent(true);    
    	content[taskIndex[direction.ordinal()][2]] = rp.renderContent(false);    
    	
    	// All three preview tasks are handed to the queue before any content task.
    	AsyncTaskQueue.getPdfRenderInstance().addTasks(preview, true);
    	AsyncTaskQueue.getPdfRenderInstance().addTasks(content, false);
    }
    
    public void clearRender()
    {
    	lp.renderPreview(false);
    	cp.renderPreview(false);
    	rp.renderPreview(false);
    	
    	lp.renderContent(false);
    	cp.renderContent(false);
    	rp.renderContent(false);
    }
    
    public void show(int pageIndex)
    {
    	// A target next to the current page is reached by an animated scroll; any other target
    	// jumps straight there.
    	if(this.pageIndex != -1)
    	{
	    	if(pageIndex == this.pageIndex - 1)
	    	{
	    		movePrev();
	    		return;
	    	}
	    	if(pageIndex == this.pageIndex + 1)
	    	{
	    		moveNext();
	    		return;
	    	}
    	}
    	
    	setPageIndex(pageIndex);    	
    	clearRender();
    	setViews();
    	ground();
    	renderViews();
    }   
    
    public void movePrev()
    {
    	if(pageIndex > 0)
    	{
    		// Position 0 is where lp is laid out whenever pageIndex > 0.
    		scr.smoothScrollTo(0, 0, scrollDuration, this);
    		// The direction is kept for the renderViews call made once the scroll finishes.
    		direction = Direction.dirBackward;
    	}
    }
    
    public void moveNext()
    {
    	if(pageIndex < pageCount - 1)
    	{
    		// The target is rp's x from setViews: width on the first page, where lp is collapsed,
    		// otherwise 2 * width, e.g. 2160 for width 1080.
    		scr.smoothScrollTo(pageIndex > 0 ? width * 2 : width, 0, scrollDuration, this);
    		direction = Direction.dirForward;
    	}
    }
    
    private void moveNowhere()
    {
    	// No listener is passed, so snapping back does not reach onScrollFinished and the views
    	// are not rotated.
    	scr.smoothScrollTo(pageIndex > 0 ? width : 0, 0, scrollDuration, null);    	
    }
    
    private void ground()
    {
    	// Needed after each setViews, because cp's x moves between 0 and width depending on
    	// whether lp is laid out.
    	scr.myScrollTo(getCpPos(), 0);
    }
    
	public void onPageClick(Object page)
	{
		if(listener != null)
			listener.onPageClick();
	}
	
	public void onPrevPage()
	{
		movePrev();		
	}
	
	public void onNextPage()
	{
		moveNext();
	}
    
    public void onScaleBegin()
    {
    	scr.setScrollingEnabled(false);
    	ground();
    }
    
    public void onScaleEnd()
    {
    	scr.setScrollingEnabled(true);
    }
    
    @Override
    public void onScrollFinished(CustomScrollView scrollView)
    {
    	// A scroll ending right of cp means rp is in view, left of cp means lp; equal means no
    	// page change.
    	int cpPos = getCpPos();
    	int scrPos = scrollView.getScrollPosX();
    	
    	if(scrPos > cpPos)
    	{   		
    		// The outgoing left view is reused as the new right one, so its preview is turned off
    		// first.
    		lp.renderPreview(false);
    		cp.clearZoom();
    		
    		PageView temp = lp;
    		lp = cp;
    		cp = rp;
    		rp = temp;
    		
    		setPageIndex(pageIndex + 1);
    		setViews();
    		ground();
    		renderViews();
    	}
    	else if(scrPos < cpPos)
    	{    
    		rp.renderPreview(false);
    		cp.clearZoom();
    		
    		PageView temp = rp;
    		rp = cp;
    		cp = lp;
    		lp = temp;
    		
    		setPageIndex(pageIndex - 1);
    		setViews();
    		ground();
    		renderViews();
    	}
    }
    
    private int getCpPos()
    {
    	return pageIndex > 0 ? width : 0;
    }
    
    private void decideScroll()
    {
    	int cpPos = getCpPos();
    	int scrPos = scr.getScrollPosX();
    	
    	// With pageIndex 3, width 1080 and a scrollZone of 100, a release at 1200 pages forward,
    	// at 1150 snaps back; while cp is scaling it always snaps back.
    	if(!cp.isScalingInProgress() && scrPos > cpPos + scrollZone)
    		moveNext();
    	else if(!cp.isScalingInProgress() && scrPos < cpPos - scrollZone)
    		movePrev();
    	else
    		moveNowhere();
    }
    
    public void dispatch(MotionEvent ev)
    {
    	scr.dispatch(ev);
    	
    	// The page decision is made only once the finger lifts, after the scroll view has seen the
    	// event.
    	if(ev.getAction() == MotionEvent.ACTION_UP)
    		decideScroll();
    }
    
    public PdfDocument getDocument()
    {
    	return doc;
    }
    
    public void destroy(final OnDestroyListener listener)
    {
    	// Rendering is cleared before the queue is asked to shut down.
    	clearRender();
    	
    	// The document is let go only after the running render has finished with it.
    	AsyncTaskQueue.getPdfRenderInstance().destroy(new OnDestroyListener() {
    		@Override
    		public void destroyed() {
    			doc = null;
    			listener.destroyed();
    		}
    	});
    }
}
