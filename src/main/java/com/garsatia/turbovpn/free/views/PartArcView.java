/*
 * Draws a filled blue circle whose top edge touches the view's top, so the view's bounds show only
 * a shallow cap of it.
 */
package com.garsatia.turbovpn.free.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garsatia.turbovpn.free.R;

/**
 * View做成一段屏幕宽度的圆弧
 */

public class PartArcView extends View {
    private Paint paint = new Paint();
    private int arcHeight;
    private int screenWidth;

    public PartArcView(Context context) {
        super(context);
        initPaint();
    }

    public PartArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PartArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Colour, height and width are read once at construction, so a later change in display width
     * is not picked up.
     */
    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.color_main_blue));
        arcHeight = getResources().getDimensionPixelSize(R.dimen.arc_height);
        // The full screen width, not the view's. It is halved when drawing.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre and radius are both 2.4 times arcHeight; with arcHeight 100 px the circle spans y
        // 0 to 480, and a 100 px tall view shows only its top.
        canvas.drawCircle(screenWidth / 2.f, arcHeight * 2.4f, arcHeight * 2.4f, paint);
    }
}
