// Stand-in for com.shixia.colorpickerview.ColorPickerView (not served by any reachable registry):
// a hue bar (a LinearLayout, which may hold bars of its own); touching or dragging along it picks
// that colour and reports it to the listener.
package com.shixia.colorpickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setMinimumHeight((int) (40 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at a fraction 0..1 along the bar. */
    public static int colorAt(float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        return Color.HSVToColor(new float[]{f * 360f % 360f, 1f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0 && listener != null) {
            listener.colorChanged(colorAt(event.getX() / getWidth()));
        }
        return true;
    }
}
