/*
 * Stand-in for the KProgressHUD library, which no registry here serves: a plain Dialog showing the
 * given view, with an optional label under it. Only the members the app calls are here.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KProgressHUD {

    private final Dialog dialog;
    private final LinearLayout content;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.WHITE);
        dialog.setContentView(content);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setCustomView(View view) {
        content.addView(view, 0);
        return this;
    }

    /** Width and height in dp. */
    public KProgressHUD setSize(int width, int height) {
        float density = content.getResources().getDisplayMetrics().density;
        content.setMinimumWidth((int) (width * density));
        content.setMinimumHeight((int) (height * density));
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        // Each call adds another TextView below the earlier views, so setting a label twice shows
        // both labels, unlike KProgressHUD, which keeps one label and changes its text.
        TextView labelView = new TextView(content.getContext());
        labelView.setText(label);
        content.addView(labelView);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
