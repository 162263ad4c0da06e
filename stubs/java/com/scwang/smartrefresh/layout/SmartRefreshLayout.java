// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): a FrameLayout holding one
// content view. Dragging down while the content cannot scroll up starts a refresh; dragging up while
// it cannot scroll down starts a load-more. The state stays until finishRefresh / finishLoadMore.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Header and footer lie over the content by gravity and are only switched between visible and
 * gone. The content never moves with the finger, unlike the library, which slides the content and
 * reveals the header as the drag goes on.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private RefreshState state = RefreshState.None;
    private View header;
    private View footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private final int touchSlop;
    // How far a drag must go before it starts a refresh or load-more when released.
    private final float threshold;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader refreshHeader) {
        header = replace(header, refreshHeader.getView(), Gravity.TOP, state == RefreshState.Refreshing);
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter refreshFooter) {
        footer = replace(footer, refreshFooter.getView(), Gravity.BOTTOM, state == RefreshState.Loading);
        return this;
    }

    private View replace(View old, View view, int gravity, boolean shown) {
        if (old != null) {
            removeView(old);
        }
        view.setVisibility(shown ? VISIBLE : GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None) {
            return false;
        }
        start(RefreshState.Refreshing);
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() {
        // Hides the header at once, with none of the closing animation the library plays.
        if (state == RefreshState.Refreshing) {
            state = RefreshState.None;
            if (header != null) {
                header.setVisibility(GONE);
            }
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            state = RefreshState.None;
            if (footer != null) {
                footer.setVisibility(GONE);
            }
        }
        return this;
    }

    private void start(RefreshState newState) {
        state = newState;
        if (newState == RefreshState.Refreshing) {
            if (header != null) {
                header.setVisibility(VISIBLE);
            }
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            }
        } else {
            if (footer != null) {
                footer.setVisibility(VISIBLE);
            }
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(this);
            }
        }
    }

    /** The first child that is neither the header nor the footer. */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    /** What a vertical drag of dy would start, or null if it would start nothing. */
    private RefreshState pull(float dy, float min) {
        if (state != RefreshState.None) {
            return null;
        }
        View content = getContent();
        if (dy > min && refreshListener != null && (content == null || !content.canScrollVertically(-1))) {
            return RefreshState.Refreshing;
        }
        if (dy < -min && loadMoreListener != null && (content == null || !content.canScrollVertically(1))) {
            return RefreshState.Loading;
        }
        return null;
    }

    private void release(float dy) {
        RefreshState pulled = pull(dy, threshold);
        if (pulled != null) {
            start(pulled);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the drag away from the content once it is a pull the content cannot follow.
                return pull(ev.getY() - downY, touchSlop) != null;
            case MotionEvent.ACTION_UP:
                release(ev.getY() - downY);
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                release(ev.getY() - downY);
                break;
        }
        return true;
    }
}
