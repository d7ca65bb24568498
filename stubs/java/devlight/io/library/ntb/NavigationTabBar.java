// Stand-in for devlight's NavigationTabBar (tab bar under a ViewPager, obfuscated members as HomeActivity
// calls them): a plain view that draws each model's icon in equal cells (the selected icon for the current
// page, a dot for a shown badge), turns the ViewPager to the tapped cell and follows its page changes.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View {
    private final List<a> models = new ArrayList<>();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int index;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setViewPager: shows page index and follows the pager from now on.
    public void a(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        this.index = index;
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                NavigationTabBar.this.index = position;
                invalidate();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setModels(List<a> models) {
        this.models.clear();
        this.models.addAll(models);
        for (a model : models) {
            model.bar = this;
        }
        invalidate();
    }

    public List<a> getModels() {
        return models;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !models.isEmpty()) {
            int cell = (int) (event.getX() * models.size() / getWidth());
            viewPager.setCurrentItem(Math.max(0, Math.min(cell, models.size() - 1)));
        }
        return true;
    }

    /**
     * Only icons and badge dots are drawn, unlike NavigationTabBar, which also draws an animated
     * pointer behind the selected tab; here an icon is half the smaller of cell width and height,
     * so a 1000 by 120 bar with four tabs gives 60-pixel icons, the first placed at 95, 30.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (models.isEmpty()) {
            return;
        }
        int cellWidth = getWidth() / models.size();
        int size = Math.min(cellWidth, getHeight()) / 2;
        for (int i = 0; i < models.size(); i++) {
            a model = models.get(i);
            Drawable icon = i == index && model.selectedIcon != null ? model.selectedIcon : model.icon;
            int left = i * cellWidth + (cellWidth - size) / 2;
            int top = (getHeight() - size) / 2;
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
            if (model.badgeShown) {
                badgePaint.setColor(model.color);
                canvas.drawCircle(left + size, top, size / 6f, badgePaint);
            }
        }
    }

    // Model: a tab's icons, colour and badge state.
    public static class a {
        private final Drawable icon;
        private final int color;
        private Drawable selectedIcon;
        private boolean badgeShown;
        private NavigationTabBar bar;

        private a(Drawable icon, int color) {
            this.icon = icon;
            this.color = color;
        }

        // showBadge
        public void d() {
            badgeShown = true;
            bar.invalidate();
        }

        // hideBadge
        public void e() {
            badgeShown = false;
            bar.invalidate();
        }

        // Model.Builder
        public static class a_2 {
            private final a model;

            public a_2(Drawable icon, int color) {
                model = new a(icon, color);
            }

            // selectedIcon
            public a_2 a(Drawable selectedIcon) {
                model.selectedIcon = selectedIcon;
                return this;
            }

            // title: this stand-in draws no titles.
            public a_2 a(String title) {
                return this;
            }

            // badgeTitle: a shown badge is drawn as a dot without text.
            public a_2 b(String badgeTitle) {
                return this;
            }

            // build
            public a a() {
                return model;
            }
        }
    }
}
