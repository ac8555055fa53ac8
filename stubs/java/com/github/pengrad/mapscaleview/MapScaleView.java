// Stand-in for the MapScaleView library (com.github.pengrad.mapscaleview), which is not served.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A scale bar. From the map's zoom and latitude it takes the longest round distance (1, 2 or 5
 * times a power of ten, in m or km) that fits in 100 dp, shows it as text and underlines it with
 * a bar of that length.
 */
public class MapScaleView extends TextView {
    private final Paint barPaint = new Paint();
    private final float density;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        barPaint.setStrokeWidth(2 * density);
    }

    public void update(float zoom, double latitude) {
        // Web Mercator metres per (density-independent) pixel.
        double metresPerDp = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        double maxMetres = metresPerDp * 100;
        double distance = Math.pow(10, Math.floor(Math.log10(maxMetres)));
        if (distance * 5 <= maxMetres) {
            distance *= 5;
        } else if (distance * 2 <= maxMetres) {
            distance *= 2;
        }
        setText(distance >= 1000 ? Math.round(distance / 1000) + " km" : Math.round(distance) + " m");
        setWidth((int) (distance / metresPerDp * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        barPaint.setColor(getCurrentTextColor());
        canvas.drawLine(0, getHeight() - density, getWidth(), getHeight() - density, barPaint);
    }
}
