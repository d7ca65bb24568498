/*
 * Builds the wait dialog in code with no layout file: a centred vertical layout holds the image
 * and message. A static factory and an instance wrapper both return the dialog unshown, so the
 * caller must call show().
 */
package com.pelletia.woqu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletia.woqu.R;

/**
 * Builds the untitled wait dialog: a spinning image above the message.
 */
public class LoadingDialog {

    public static Dialog create(Context context, String message) {
        // This is 24 dp in pixels: at density 2.0 it is 48 px on every side, and the text gets
        // half, 24 px, above it.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(context);
        image.setImageResource(android.R.drawable.ic_popup_sync);
        image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
        layout.addView(image);
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(0, padding / 2, 0, 0);
        layout.addView(text);

        Dialog dialog = new Dialog(context);
        // The title feature must be requested before setContentView, or Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Only outside touches are blocked; Back still cancels, since setCancelable is left at its
        // default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Instance form of create, for callers that hold a LoadingDialog object.
     */
    public Dialog createDialog(Context context, String message) {
        return create(context, message);
    }
}
