// Stand-in for an obfuscated ViewPager page transformer (com.a.a.a.c): a plain depth transform; the page
// leaving to the left stays put, the one coming from the right fades in and grows from 75 %.
package com.a.a.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class c implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            float scale = 1 - 0.25f * position;
            page.setAlpha(1 - position);
            page.setTranslationX(-page.getWidth() * position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
