/*
 * A dialog built from a named style and layout that plays a named animation on its image while
 * shown and swallows key input. ResourceUtil looks up every resource by name, so the style,
 * layout, view id and animation must exist under those names.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 进度条对话框
 */
public class ProgressDialog extends Dialog {
    private Context context;

    public ProgressDialog(Context context) {
        super(context, ResourceUtil.getStyle(context, "peldelia_progress_dialog"));
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayout(context, "peldelia_progress"));
    }

    @Override
    public void show() {
        super.show();
        // The lookup comes after super.show because the first show runs onCreate, which inflates
        // the layout.
        ImageView progress = (ImageView) this.findViewById(ResourceUtil.getId(this.context, "peldelia_img_pro"));

        Animation anim = progress.getAnimation();
        // A new animation is loaded only when none is attached or it has not started, so showing
        // again does not restart a running one.
        if (anim == null || !anim.hasStarted()) {
            anim = AnimationUtils.loadAnimation(context, ResourceUtil.getAnim(this.context, "peldelia_anim_progress"));
            progress.setAnimation(anim);
            anim.startNow();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back returns false without reaching Dialog's default handling, so it does not dismiss
        // the dialog; every other key is consumed here and never reaches the views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return true;
        }
    }
}
