// Stand-in for the HighLight guide library's HighLight (named a_2 here): a plain replacement so the
// app's code runs under Robolectric. show (f) lays a dimmed overlay over the activity's decor view with a
// hole around the first highlighted view and that view's tip layout placed by its position callback;
// next (e) moves to the following one and removes the overlay after the last.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final Activity activity;
    private final List<zhy.com.highlight.e.a> items = new ArrayList<>();
    private boolean autoRemove = true;
    private zhy.com.highlight.a.a.a_2 clickCallback;
    private zhy.com.highlight.a.a.d removeCallback;
    private zhy.com.highlight.a.a.e showCallback;
    private zhy.com.highlight.a.a.c nextCallback;
    private Overlay overlay;
    private int index;

    public a_2(Context context) {
        activity = (Activity) context;
    }

    // autoRemove: whether a tap on the overlay removes it.
    public a_2 a(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    // enableNext: tips show one at a time, the only mode this stand-in has.
    public a_2 d() {
        return this;
    }

    // addHighLight
    public a_2 a(View view, int tipLayoutId, zhy.com.highlight.b.a pos, zhy.com.highlight.c.b shape) {
        items.add(new zhy.com.highlight.e.a(view, tipLayoutId, pos, shape));
        return this;
    }

    public a_2 a(zhy.com.highlight.a.a.a_2 callback) {
        clickCallback = callback;
        return this;
    }

    public a_2 a(zhy.com.highlight.a.a.d callback) {
        removeCallback = callback;
        return this;
    }

    public a_2 a(zhy.com.highlight.a.a.e callback) {
        showCallback = callback;
        return this;
    }

    public a_2 a(zhy.com.highlight.a.a.c callback) {
        nextCallback = callback;
        return this;
    }

    // show
    public void f() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        overlay = new Overlay(activity);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.a();
                }
                if (autoRemove) {
                    remove();
                }
            }
        });
        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        index = 0;
        showTip();
        if (showCallback != null && overlay != null) {
            showCallback.a(items.get(0));
        }
    }

    // next
    public void e() {
        index++;
        View tip = showTip();
        if (nextCallback != null && tip != null) {
            nextCallback.a(items.get(index), tip, overlay);
        }
    }

    // Shows the tip at index, or removes the overlay when none is left; returns the tip view.
    private View showTip() {
        overlay.removeAllViews();
        if (index >= items.size()) {
            remove();
            return null;
        }
        zhy.com.highlight.e.a item = items.get(index);
        View decor = activity.getWindow().getDecorView();
        RectF target = targetRect(item.view);
        View tip = LayoutInflater.from(activity).inflate(item.layoutId, overlay, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        item.pos.a(target, decor.getWidth(), decor.getHeight(), lp);
        overlay.addView(tip, lp);
        overlay.invalidate();
        return tip;
    }

    // The view's bounds within the decor view, which the overlay fills.
    private RectF targetRect(View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        activity.getWindow().getDecorView().getLocationInWindow(origin);
        float left = at[0] - origin[0];
        float top = at[1] - origin[1];
        return new RectF(left, top, left + view.getWidth(), top + view.getHeight());
    }

    private void remove() {
        if (overlay == null) {
            return;
        }
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        if (removeCallback != null) {
            removeCallback.a();
        }
    }

    // Dims the screen except for the current highlighted view.
    private class Overlay extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(Color.argb(0xB0, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (index >= items.size()) {
                return;
            }
            zhy.com.highlight.e.a item = items.get(index);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            item.shape.a(path, targetRect(item.view));
            canvas.drawPath(path, paint);
        }
    }
}
