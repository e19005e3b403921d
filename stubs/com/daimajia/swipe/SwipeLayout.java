/* Stand-in for daimajia SwipeLayout (not served): the first child (or the addDrag view) is the bottom view, the last child the surface; opening slides the surface aside to show the bottom view. */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only Left and Right exist here, unlike the library, which also has Top and Bottom edges.
     */
    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private DragEdge dragEdge = DragEdge.Right;
    private View bottomView;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downTranslation;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * One edge and one bottom view are kept, so a later call replaces the earlier one, unlike the
     * library, which keeps a bottom view per edge.
     */
    public void addDrag(DragEdge dragEdge, View bottomView) {
        this.dragEdge = dragEdge;
        this.bottomView = bottomView;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void open(boolean smooth, boolean notify) {
        move(true, smooth, notify);
    }

    public void close(boolean smooth, boolean notify) {
        move(false, smooth, notify);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottom().setVisibility(INVISIBLE);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return bottomView != null ? bottomView : getChildAt(0);
    }

    /** Surface translation when open: right for a left edge, left for a right edge. */
    private float openOffset() {
        int width = bottom().getWidth() > 0 ? bottom().getWidth() : getWidth();
        return dragEdge == DragEdge.Left ? width : -width;
    }

    private void move(final boolean toOpen, boolean smooth, final boolean notify) {
        final boolean changed = open != toOpen;
        final View surface = surface();
        open = toOpen;
        if (toOpen) {
            bottom().setVisibility(VISIBLE);
        }
        if (notify && changed) {
            for (SwipeListener l : new ArrayList<>(listeners)) {
                if (toOpen) l.onStartOpen(this); else l.onStartClose(this);
            }
        }
        Runnable end = () -> {
            if (!open) {
                bottom().setVisibility(INVISIBLE);
            }
            if (!notify || !changed) return;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onUpdate(this, surface.getLeft() + (int) surface.getTranslationX(), surface.getTop());
                if (toOpen) l.onOpen(this); else l.onClose(this);
            }
        };
        float target = toOpen ? openOffset() : 0;
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(target).setDuration(200).withEndAction(end);
        } else {
            surface.setTranslationX(target);
            end.run();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = surface();
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float limit = openOffset();
                float x = downTranslation + event.getX() - downX;
                x = Math.max(Math.min(0, limit), Math.min(Math.max(0, limit), x));
                surface.setTranslationX(x);
                bottom().setVisibility(VISIBLE);
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onUpdate(this, surface.getLeft() + (int) x, surface.getTop());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float xvel = 0;
                float yvel = 0;
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    xvel = velocityTracker.getXVelocity();
                    yvel = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragging = false;
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onHandRelease(this, xvel, yvel);
                }
                move(Math.abs(surface.getTranslationX()) > Math.abs(openOffset()) / 2, true, true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downTranslation = surface().getTranslationX();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }
}
