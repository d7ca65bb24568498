package com.pelletia.woqu.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one scrolling child: pulling down while the child is at its top, or up while it is at its
 * bottom, past a trigger distance starts a refresh from that end, shown by a spinner at that end.
 */
public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final ProgressBar spinner;
    private final int touchSlop;
    private final float triggerDistance;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    /** The end being pulled, or null when no pull is under way. */
    private SwipyRefreshLayoutDirection pulling;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setColorSchemeResources(int... colorResIds) {
        spinner.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), colorResIds[0]), PorterDuff.Mode.SRC_IN);
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            int end = pulling == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP;
            ((LayoutParams) spinner.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | end;
            spinner.bringToFront();
        }
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && !refreshing && track(ev);
    }

    /** Also gets the whole gesture when the child takes no touches, e.g. an empty list. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && pulling != null) {
            float dy = ev.getY() - downY;
            if (pulling == SwipyRefreshLayoutDirection.TOP ? dy > triggerDistance : -dy > triggerDistance) {
                setRefreshing(true);
                if (listener != null) {
                    listener.onRefresh(pulling);
                }
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pulling = null;
        } else {
            track(ev);
        }
        return true;
    }

    /** Follows a gesture and tells whether it has become a pull at an end the direction allows. */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == null) {
            float dy = ev.getY() - downY;
            View target = getTarget();
            if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP)
                    && (target == null || !target.canScrollVertically(-1))) {
                pulling = SwipyRefreshLayoutDirection.TOP;
            } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM)
                    && (target == null || !target.canScrollVertically(1))) {
                pulling = SwipyRefreshLayoutDirection.BOTTOM;
            }
        }
        return pulling != null;
    }

    private boolean allows(SwipyRefreshLayoutDirection end) {
        return direction == end || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    /** The wrapped child, the one that is not the spinner. */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
