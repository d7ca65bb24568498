// Stand-in for the HighLight guide library's rounded-rectangle light shape (obfuscated c.b): the
// hole around the highlighted view, grown by dx and dy, with corner radius.
package zhy.com.highlight.c;

import android.graphics.Path;
import android.graphics.RectF;

public class b {
    private final float dx;
    private final float dy;
    private final float radius;

    public b(float dx, float dy, float radius) {
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
    }

    public void a(Path path, RectF target) {
        path.addRoundRect(new RectF(target.left - dx, target.top - dy, target.right + dx, target.bottom + dy),
                radius, radius, Path.Direction.CW);
    }
}
