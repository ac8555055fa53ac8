// Stand-in for the ChatMessageView library (me.himanshusoni.chatmessageview), which is not served.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose child (the message) sits in a rounded bubble with a small arrow on the left
 * or right side.
 */
public class ChatMessageView extends FrameLayout {

    public enum ArrowPosition { LEFT, RIGHT }

    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int arrowSize;
    private ArrowPosition arrowPosition = ArrowPosition.LEFT;
    private int color;
    private int pressedColor;

    public ChatMessageView(Context context) {
        this(context, null);
    }

    /**
     * The styled XML attributes are not read here, so the arrow side and both colours come only
     * from the setters, with both colours 0 until setBackgroundColor is called, unlike the
     * library, which takes them from its layout attributes.
     */
    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowSize = (int) (8 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setArrowPosition(ArrowPosition position) {
        arrowPosition = position;
        updateBubble();
    }

    public void setBackgroundColor(int color, int pressedColor) {
        this.color = color;
        this.pressedColor = pressedColor;
        updateBubble();
    }

    private void updateBubble() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, bubble(pressedColor));
        states.addState(new int[0], bubble(color));
        // The inset leaves room for the arrow and, as padding, keeps the child off it.
        boolean left = arrowPosition == ArrowPosition.LEFT;
        setBackground(new InsetDrawable(states, left ? arrowSize : 0, 0, left ? 0 : arrowSize, 0));
    }

    private GradientDrawable bubble(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(arrowSize);
        return drawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float edge = arrowPosition == ArrowPosition.LEFT ? 0 : getWidth();
        float base = arrowPosition == ArrowPosition.LEFT ? arrowSize : getWidth() - arrowSize;
        Path arrow = new Path();
        arrow.moveTo(base, arrowSize);
        arrow.lineTo(edge, arrowSize * 1.5f);
        arrow.lineTo(base, arrowSize * 2);
        arrow.close();
        arrowPaint.setColor(isPressed() ? pressedColor : color);
        canvas.drawPath(arrow, arrowPaint);
    }
}
