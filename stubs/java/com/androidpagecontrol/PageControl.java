// Stand-in for the AndroidPageControl library (com.androidpagecontrol), which is not served.
package com.androidpagecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, the one at the current position filled. The number of dots is the layout's
 * android:max (at least enough to show the position).
 */
public class PageControl extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int pageCount;
    private final float radius;
    private int position;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageCount = attrs == null ? 0 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 0);
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setPosition(int newPosition) {
        position = newPosition;
        requestLayout();
        invalidate();
    }

    private int dots() {
        return Math.max(pageCount, position + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (radius * 4 * dots()), widthMeasureSpec),
                resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = radius * 4;
        float x = (getWidth() - step * dots()) / 2 + step / 2;
        for (int i = 0; i < dots(); i++, x += step) {
            paint.setColor(i == position ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
