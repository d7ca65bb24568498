// Stand-in for the HighLight guide library's base position callback (obfuscated b.a): places a tip
// layout beside the highlighted view, offset px away.
package zhy.com.highlight.b;

import android.graphics.RectF;
import android.widget.FrameLayout;

public abstract class a {
    protected final float offset;

    protected a(float offset) {
        this.offset = offset;
    }

    // target: the highlighted view within an overlay of width x height; sets the tip's gravity and margins.
    public abstract void a(RectF target, int width, int height, FrameLayout.LayoutParams lp);
}
