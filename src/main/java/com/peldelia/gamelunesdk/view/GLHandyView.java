/*
 * A draggable floating button: one image view inside this layout, shown through WindowManager
 * layout parameters that follow the finger. Touch down records where the finger sits inside the
 * view. Each move sets the window origin to the raw touch point minus that offset. Lifting the
 * finger fires the click listener when the touch ends over the image, then snaps the window to the
 * nearer left or right screen edge.
 */
package com.peldelia.gamelunesdk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.util.ScreenUtil;
import com.peldelia.gamelunesdk.util.ResourceUtil;

public class GLHandyView extends LinearLayout {
    private Context context;
    /**
     * Touch-down position inside the view; subtracting it from the raw screen coordinates keeps
     * the touched spot under the finger.
     */
    private float downX;
    private float downY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View targetView;
    private boolean isDragging = false;
    private View.OnClickListener clickListener;
    /**
     * Latest raw screen coordinates; ACTION_UP overwrites rawX with the snapped edge before the
     * position update.
     */
    private float rawX;
    private float rawY;
    private int downRawX;
    private int downRawY;
    private int screenWidth;
    public GLHandyView(Context context) {
        super(context);
        this.context = context;
        // Only this constructor runs init(), so instances built through the other constructors
        // have no image and no window parameters.
        init();
    }

    public GLHandyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GLHandyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void init() {
        screenWidth = ScreenUtil.getScreenWidth(context);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(ResourceUtil.getDrawableId(context, "peldelia_float_black"));
        imageView.setAlpha(1.0f);
        // Measures the image with no size limits so its own size is known before layout.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        addView(imageView);
        targetView = imageView;

        windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not touch-modal and not focusable, so touches outside the window reach the app and key
        // input stays with the window below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Starts at the right screen edge and the top, and fills the parent in both directions.
        layoutParams.x = screenWidth;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    private boolean isTouchInside(View view,MotionEvent event){
        int[] position=new int[2];
        // Compares the event position with the view's rectangle from getLocationInWindow, edges
        // included. For example, a view at (0,0) sized 100x100 accepts x=100 but rejects x=101.
        view.getLocationInWindow(position);
        int x=position[0];
        int y=position[1];
        if(event.getX()<x){
            return false;
        }
        if(event.getX()>x+view.getWidth()){
            return false;
        }
        if(event.getY()<y){
            return false;
        }
        if(event.getY()>y+view.getHeight()){
            return false;
        }
        return true;
    }
    private void updateLayoutPosition(){
        // For example, a raw touch at (500, 300) with a down offset of (20, 30) puts the window
        // origin at (480, 270).
        layoutParams.x = (int)(rawX - downX);
        layoutParams.y = (int)(rawY - downY);
        windowManager.updateViewLayout(this, layoutParams);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawX = (int)event.getRawX();
                downRawY = (int)event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (isTouchInside(targetView, event)) {
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                }
                // 松手后贴到最近的左右边缘，继续执行位置更新
                rawX = rawX <= (screenWidth/2) ? 0 : screenWidth;
            // ACTION_UP falls through here with no break, so the snapped rawX is applied at once.
            case MotionEvent.ACTION_MOVE:
                updateLayoutPosition();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }
}
