// Stand-in for the HighLight guide library's view-position info (obfuscated e.a): one highlighted
// view with its tip layout, position callback and shape.
package zhy.com.highlight.e;

import android.view.View;

public class a {
    public final View view;
    public final int layoutId;
    public final zhy.com.highlight.b.a pos;
    public final zhy.com.highlight.c.b shape;

    public a(View view, int layoutId, zhy.com.highlight.b.a pos, zhy.com.highlight.c.b shape) {
        this.view = view;
        this.layoutId = layoutId;
        this.pos = pos;
        this.shape = shape;
    }
}
