// Stand-in for the HighLight guide library's HighLightInterface (obfuscated a.a) and its callbacks.
package zhy.com.highlight.a;

import android.view.View;

public interface a {

    // OnClickCallback: the overlay was tapped.
    interface a_2 {
        void a();
    }

    // OnNextCallback: the next tip is shown.
    interface c {
        void a(zhy.com.highlight.e.a viewPosInfo, View tipView, View bottomView);
    }

    // OnRemoveCallback: the overlay was removed.
    interface d {
        void a();
    }

    // OnShowCallback: the overlay was shown with its first tip.
    interface e {
        void a(zhy.com.highlight.e.a viewPosInfo);
    }
}
