/*
 * Shows a draggable icon in a toast-type system window while the service runs, and opens
 * UserCenterActivity when the icon is tapped. onCreate builds the window once. The touch listener
 * moves it by rewriting the shared layoutParams and calling updateViewLayout. onDestroy sends a
 * broadcast and removes the window. touchX and touchY first give the window's starting offset,
 * then hold the finger's position inside the icon during a drag.
 */
package com.peldelia.gamelunesdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.ScreenUtil;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;

public class FloatViewService extends Service {
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private ImageView floatImage;
    private LinearLayout rootLayout;
    /**
     * Loaded from saved settings in createFloatView and subtracted from every dragged y position.
     */
    private int statusBarHeight;

    //手指移动时候相对于浮动窗口的坐标
    private float touchX = 0;
    private float touchY = 152;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("PELDELIA", "FloatViewService=onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("PELDELIA", "FloatViewService=onCreate");
        //创建浮动窗口
        createFloatView();
    }

    @SuppressLint("RtlHardcoded")
    private void createFloatView() {
        statusBarHeight = AppUtils.getSavedStatusBarHeight(getApplicationContext());
        //设置浮动窗口的参数
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE below lets key input keep going to the app window underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;//用来设置窗口的类型，确保窗口位于顶层
        layoutParams.format = PixelFormat.RGBA_8888; //用来设置窗口的像素格式
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//用来设置窗口的属性
        // With LEFT|BOTTOM gravity, x is measured from the left edge and y from the bottom edge,
        // so the icon starts 152 px above the bottom.
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;//设置窗口的坐标，默认为中心点
        layoutParams.x = (int) touchX;//窗口的横坐标
        layoutParams.y = (int) touchY;//窗口的纵坐标
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;//窗口的宽
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;//窗口的高
        rootLayout = (LinearLayout) LayoutInflater.from(getApplicationContext())
                .inflate(ResourceUtil.getLayout(getApplicationContext(), "peldelia_float"), null);
        // The view must be added before the listeners are set, because updateViewLayout in the
        // drag code needs rootLayout attached to windowManager.
        windowManager.addView(rootLayout, layoutParams);
        floatImage = (ImageView) rootLayout.findViewById(ResourceUtil.getId(getApplicationContext(), "peldelia_img_float"));
        floatImage.setAlpha(100.0F);
        rootLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        //触摸事件实现的逻辑
        floatImage.setOnTouchListener(new View.OnTouchListener() {
            boolean dragged;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view's own touch handling run, which fires onClick on
                // release. Returning true after a drag keeps that from happening, so a drag never
                // counts as a tap.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // getX/getY are relative to the icon, so this is the grab point inside it.
                        // It overwrites the starting offset held in the same fields.
                        touchX = event.getX();
                        touchY = event.getY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move with no change from the grab point is not treated as a drag, so a
                        // tap with a still finger remains a click.
                        if (event.getX() - touchX == 0 && event.getY() - touchY == 0)
                            return false;
                        else {
                            dragged = true;
                            // Screen position minus grab offset keeps the same spot under the
                            // finger. For example, rawX 300 with touchX 20 gives x = 280. With
                            // BOTTOM gravity y counts up from the bottom edge: the screen height
                            // less the icon's top on screen and the icon's height.
                            layoutParams.x = (int) (event.getRawX() - touchX);
                            layoutParams.y = ScreenUtil.getScreenHeight(getApplicationContext()) - rootLayout.getMeasuredHeight()
                                    - (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(rootLayout, layoutParams);
                        }
                        return dragged;
                    case MotionEvent.ACTION_UP:
                        // false when no drag happened, so the click goes through. true after a
                        // drag, so the click is swallowed.
                        return dragged;
                }
                return false;
            }
        });

        //悬浮图标点击操作
        floatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an application
                // context, not an activity.
                getApplicationContext().startActivity(new Intent(getApplicationContext(), UserCenterActivity.class).putExtra("tag", UserCenterActivity.USER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                PeldeLiaSDK.getInstance().showFloatView();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("PELDELIA", "FloatViewService=onDestroy");
        // The broadcast is sent before the window is removed, and it is sent even when rootLayout
        // is already null.
        Intent intent = new Intent("com.peldelia.gamelunesdk.service_destory");
        sendBroadcast(intent);
        // The null check keeps removeView from running twice. The references are cleared so the
        // destroyed service no longer holds the views.
        if (rootLayout != null) {
            windowManager.removeView(rootLayout);
            windowManager = null;
            rootLayout = null;
            floatImage = null;
        }
    }

}
