package fr.cyvarex.chiensetchats.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that a finger does not page. A horizontal swipe is handed to the SwipeListener
 * instead, which decides whether to move: right to left calls onGoNext, left to right onGoBack.
 * Pages still change through setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {

    public interface SwipeListener {
        void onGoNext();
        void onGoBack();
    }

    private SwipeListener mSwipeListener;
    private float mDownX;
    private int mTouchSlop;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    /**
     * Taps stay with the page's views. The gesture is taken over only once it has moved
     * sideways further than the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(event.getX() - mDownX) > mTouchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float distance = event.getX() - mDownX;
                if (mSwipeListener != null && Math.abs(distance) > mTouchSlop) {
                    if (distance < 0) {
                        mSwipeListener.onGoNext();
                    } else {
                        mSwipeListener.onGoBack();
                    }
                }
                break;
        }
        return true;
    }
}
