package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

/**
 * Scroller for pages placed side by side in an AbsoluteLayout. It takes no touches of its own:
 * the pages forward theirs through dispatch, which drags the content, and the owner snaps it with
 * smoothScrollTo. A FrameLayout scrolled with scrollTo, so a position set before layout holds.
 */
class CustomScrollView extends FrameLayout {

    interface CustomScrollFinishedListener {
        void onScrollFinished(CustomScrollView scrollView);
    }

    private final AbsoluteLayout layContent;
    private ValueAnimator animator;
    private boolean horizontal, vertical;
    private boolean scrollingEnabled = true;
    private int contentWidth, contentHeight;
    private float lastRawX, lastRawY;

    public CustomScrollView(Context context) {
        super(context);
        layContent = new AbsoluteLayout(context);
        // The content starts at 0x0 until setSize or calculateSize gives it a size.
        addView(layContent, new LayoutParams(0, 0));
    }

    public void addChild(View v) {
        layContent.addView(v);
    }

    public void enableScrolling(boolean horizontal, boolean vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void setSize(int pageWidth, int pageHeight) {
        setContentSize(pageWidth, pageHeight);
    }

    /**
     * The content spans the children's AbsoluteLayout bounds.
     */
    public void calculateSize() {
        int w = 0, h = 0;
        for (int i = 0; i < layContent.getChildCount(); i++) {
            AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) layContent.getChildAt(i).getLayoutParams();
            // Pages at x 0, 800 and 1600, each 800 wide, give a content width of 2400.
            w = Math.max(w, p.x + p.width);
            h = Math.max(h, p.y + p.height);
        }
        setContentSize(w, h);
    }

    private void setContentSize(int w, int h) {
        contentWidth = w;
        contentHeight = h;
        layContent.setLayoutParams(new LayoutParams(w, h));
    }

    public int getScrollPosX() {
        return getScrollX();
    }

    /**
     * Jumps there at once, stopping a running animation without its callback.
     */
    public void myScrollTo(int x, int y) {
        stopAnimation();
        scrollTo(x, y);
    }

    /**
     * Animates to x,y over durationMs and then calls the listener, if any. An animation stopped by
     * a new scroll or a touch does not call back.
     */
    public void smoothScrollTo(final int x, final int y, long durationMs, final CustomScrollFinishedListener l) {
        stopAnimation();
        // The animation starts from the current position, so a new snap picks up where a stopped
        // one left off.
        final int startX = getScrollX(), startY = getScrollY();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (Float) a.getAnimatedValue();
                scrollTo(startX + Math.round((x - startX) * f), startY + Math.round((y - startY) * f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel also fires onAnimationEnd; without this flag a stopped animation would jump
            // to its target and call back.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!canceled) {
                    animator = null;
                    // This lands exactly on the target, whatever the last rounded frame was.
                    scrollTo(x, y);
                    if (l != null)
                        l.onScrollFinished(CustomScrollView.this);
                }
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Drags the content by the finger's raw movement, within the content bounds.
     */
    public void dispatch(MotionEvent ev) {
        // A finger down stops a running snap so the drag takes over.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            stopAnimation();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && scrollingEnabled) {
            int x = getScrollX(), y = getScrollY();
            // With content 3000 and view 1000, the position stays within 0..2000; content narrower
            // than the view pins it at 0.
            if (horizontal)
                x = Math.max(0, Math.min(contentWidth - getWidth(), x + Math.round(lastRawX - ev.getRawX())));
            if (vertical)
                y = Math.max(0, Math.min(contentHeight - getHeight(), y + Math.round(lastRawY - ev.getRawY())));
            scrollTo(x, y);
        }
        // Raw screen coordinates are used because the pages sending these events move with the
        // scroll. They are updated even while scrolling is off, so enabling it causes no jump.
        lastRawX = ev.getRawX();
        lastRawY = ev.getRawY();
    }
}
