/*
 * Loading dialog with a frame animation and a message set at construction; show starts the
 * animation once the dialog is up and dismiss stops it before closing.
 */
package com.valrimex.xql.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.R;

/**
 * 加载对话框：逐帧动画加一行提示文字
 */
public class CustomProgressDialog extends Dialog {
    private ImageView ivAnim;

    public CustomProgressDialog(Context context, String msg, int animDrawable) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.dialog_progress);
        ivAnim = (ImageView) findViewById(R.id.iv_progress_anim);
        ivAnim.setImageResource(animDrawable);
        TextView tvMsg = (TextView) findViewById(R.id.tv_progress_msg);
        tvMsg.setText(msg);
    }

    @Override
    public void show() {
        // Starting after super.show means the drawable is on a visible window; a frame animation
        // started earlier can stay on its first frame.
        super.show();
        Drawable drawable = ivAnim.getDrawable();
        // Any other drawable type still displays, only without animation.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    public void dismiss() {
        Drawable drawable = ivAnim.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        super.dismiss();
    }
}
