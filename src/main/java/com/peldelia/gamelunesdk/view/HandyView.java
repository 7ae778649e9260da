/*
 * A floating button window that the user can drag and click, and that glides to a screen edge and
 * fades when left alone. Touch events write the WindowManager layout parameters directly. A lift
 * counted as a drag starts a Timer that steps x toward the nearer edge every 8 ms. Reaching the
 * edge starts a one-second countdown that halves the image alpha. Timer threads only change fields
 * and post messages; the main-looper handler applies the layout update and the fade. The listener
 * given to setOnClickListener is called on a click lift.
 */
package com.peldelia.gamelunesdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.util.ScreenUtil;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class HandyView extends LinearLayout {
    /**悬浮按钮图标*/
    private ImageView floatImage;

    private final Context context;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private float downX = 0;

    private float downY = 0;

    /**
     * Saved status bar height, subtracted from the raw Y while dragging.
     */
    private int statusBarHeight;

    /**闲置变淡倒计时（秒）*/
    private int countdown = 4;

    /**
     * Tracks whether the view is in the window manager; attach and detach check it, and the
     * handler skips layout updates while it is false.
     */
    private boolean isAttached = false;

    /**
     * Guard shared by the countdown and the edge animation: startCountdown does nothing while it
     * is true, so the edge steps clear it just before starting the countdown.
     */
    private boolean isMoving;
    /**
     * 是否为点击事件
     * */
    private boolean isClick;
    /**
     * 屏幕宽高
     * */
    private int screenWidth;
    private int screenHeight;
    /**
     * Idle-fade countdown timer; null when no countdown runs.
     */
    private Timer timer;
    /**贴边动画计时器，再次按下时取消*/
    private Timer moveTimer;
    private float rawDownY;
    /**
     * 浮层点击事件
     * */
    View.OnClickListener clickListener;

    /**
     * 浮层位置更新
     * */
    public final int updateWhat=1;

    /**
     * 浮层闲置变淡
     * */
    public final int fadeWhat=2;

    /**
     * Built on the main looper so layout and alpha changes posted from Timer threads run on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {
                case updateWhat:
                    // 计时器在移除后仍会发来更新，已移除的浮层不再更新
                    if(isAttached&&windowManager!=null&&floatImage!=null&&layoutParams!=null){
                        windowManager.updateViewLayout(HandyView.this, layoutParams);
                    }
                    break;

                case fadeWhat:
                    // Half alpha marks the idle state; the next touch down restores full alpha.
                    floatImage.setAlpha(0.5f);
                    // Clearing the flag lets a later dock start a new countdown.
                    isMoving = false;
                    break;

                default:
                    break;
            }
        }
    };

    public HandyView(Context context) {
        super(context);
        this.context = context;
        initParams();
    }

    private void initParams() {
        screenWidth = ScreenUtil.getScreenWidth(context);
        screenHeight = ScreenUtil.getScreenHeight(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        floatImage = new ImageView(context);
        floatImage.setAlpha(1f);
        floatImage.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        floatImage.setLayoutParams(params);
        addView(floatImage);
        statusBarHeight = AppUtils.getSavedStatusBarHeight(context);
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app window below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 将Gravity设置为左上方，后面定位从左上方开始算
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 设置窗口初始停靠位置.
        layoutParams.x = (int) downX;
        layoutParams.y = (int) downY;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT; // 设置窗口初始宽度
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置窗口初始高度
    }

    // 贴边处理
    private synchronized void moveToLeftEdge() {
        // The new timer is stored in the field so a touch down can cancel the glide partway.
        final Timer moveTimer = new Timer();
        this.moveTimer = moveTimer;
        moveTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // 向左边移动
                layoutParams.x = (int) (layoutParams.x - Math
                        .sqrt(screenWidth - layoutParams.x));

                // Each 8 ms tick moves left by the square root of the distance from the right
                // edge, so the steps grow as the button nears the left. With screenWidth 1080 and
                // x 500 the step is about 24 and x becomes 475. At 0 it is clamped and the timer
                // stops.
                if (layoutParams.x <= 0) {
                    layoutParams.x = 0;
                    moveTimer.cancel();
                    // Cleared before startCountdown, whose guard would otherwise return without
                    // starting the fade timer.
                    isMoving = false;
                    startCountdown();
                }

                // The window is not touched from this timer thread; the handler applies the new x
                // on the main thread.
                Message message = new Message();
                message.what = updateWhat;
                handler.sendMessage(message);

            }
        }, 8, 8);
    }

    private synchronized void moveToRightEdge() {
        final Timer moveTimer = new Timer();
        this.moveTimer = moveTimer;
        moveTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                layoutParams.x = (int) (layoutParams.x + Math
                        .sqrt(layoutParams.x));

                // Each tick moves right by the square root of x, so x 600 gains about 24 and
                // becomes 624. The stop point is screenWidth minus the view width, so the button
                // stays fully on screen.
                if (layoutParams.x >= screenWidth - getWidth()) {
                    layoutParams.x = screenWidth - getWidth();
                    moveTimer.cancel();

                    isMoving = false;
                    startCountdown();
                }

                Message message = new Message();
                message.what = updateWhat;
                handler.sendMessage(message);

            }
        }, 8, 8);
    }

    // 随身widget闲置自动变淡计时器
    private synchronized void startCountdown() {
        // Every call resets the count to 5, even when the guard below returns, which extends a
        // countdown that is already running.
        countdown = 5;
        if (isMoving || floatImage == null) {
            return;
        }
        isMoving = true;
        timer = new Timer();
        // The first tick comes after one second and then every second. The count reaches -1 on the
        // sixth tick, so the fade is sent about six seconds after the start and the timer then
        // stops.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                countdown--;

                if (countdown < 0 && floatImage != null) {

                    Message message = new Message();
                    message.what = fadeWhat;
                    handler.sendMessage(message);

                    stopCountdown();

                }

            }
        }, 1000, 1000);
    }

    // 停止随身widget闲置自动变淡计时器
    private synchronized void stopCountdown() {
        // Clearing isMoving here lets the next startCountdown run.
        isMoving = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 创建随身widget
    public void attach() {
        // The flag keeps the view from being added to, or removed from, the window manager twice.
        if (!isAttached) {
            isAttached = true;
            windowManager.addView(this, layoutParams);
        }
    }

    /**
     * 执行丝滑吸边动画
     * */
    public void autoDock(MotionEvent event){
        // Set before the glide starts; the edge step clears it again before the countdown.
        isMoving = true;
        // Only the x of the screen centre picks the edge. With screenWidth 1080, a lift at raw x
        // 400 gives -140 and docks left; a lift at 600 gives 60 and docks right.
        Point position = new Point(screenWidth / 2, screenHeight / 2);
        float distancX;

        if (event != null) {
            distancX = event.getRawX() - position.x;
        } else {
            // Without an event, the window x stands in for the touch position.
            distancX = layoutParams.x - position.x;
        }
        if (distancX <= 0) {
            // 左边
            moveToLeftEdge();
        } else {
            // 右边
            moveToRightEdge();
        }
    }
    // 移除随身widget
    public void detach() {
        if (isAttached) {
            isAttached = false;
            windowManager.removeView(this);
        }
    }

    // 处理拖动、点击和松手吸边
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                downX = event.getX();
                downY = event.getY();
                rawDownY = event.getRawY();
                floatImage.setAlpha(1.0f);
                // Stops any glide in progress and the idle countdown, so the button stays under
                // the finger at full alpha.
                if (moveTimer != null) {
                    moveTimer.cancel();
                }
                stopCountdown();
                isClick=true;

                break;

            case MotionEvent.ACTION_MOVE:

                // Movement within 10 px of the down point on both axes still counts as a click.
                if(Math.abs(event.getX()-downX)<=10&&Math.abs(event.getY()-downY)<=10){
                    isClick=true;
                } else {
                    isClick=false;
                }
                layoutParams.x = (int) (event.getRawX() - downX);
                // The window origin keeps the touch point at the same offset inside the button;
                // raw Y includes the status bar, so its saved height is taken off.
                layoutParams.y = (int) (event.getRawY() - downY - statusBarHeight);

                Log.d("peldelia-onTouch", "wmParams.x=" + layoutParams.x + "***wmParams.y=" + layoutParams.y);

                Message message = new Message();
                message.what = updateWhat;
                handler.sendMessage(message);

                return true;
            case MotionEvent.ACTION_UP:
                // A lift that stayed a click calls the listener; otherwise the button glides to
                // the nearer edge.
                if(isClick){
                    clickListener.onClick(this);
                }else{
                    autoDock(event);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return false;
    }

    /**
     * 设置悬浮按钮样式
     *
     * @param name drawable资源名
     */
    public void setFloatButtonStyle(String name) {
        // Resolves the drawable by name at run time; the image stays empty until this is called.
        floatImage.setImageResource(ResourceUtil.getDrawableId(context, name));
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        // Kept in a field because onTouchEvent calls it directly on a click lift.
        clickListener = l;

    }
}
