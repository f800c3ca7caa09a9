/*
 * Draws a gauge made of a 270-degree track, an arc filled in proportion to the progress out of
 * 100, and the number centred with a smaller "%" after it. Each setter stores its value and calls
 * invalidate, so the next onDraw repaints with it. onDraw reuses one Paint and one RectF on every
 * pass.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ArcProgressBar extends View {

    /**
     * Gives startAngle 270 - 135 = 135 degrees, measured clockwise from three o'clock, so the
     * 90-degree gap is centred at the bottom.
     */
    private static final float arcAngle = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float strokeWidth = 10f;
    private float textSize = 40f;
    private float suffixTextSize = 15f;
    private int textColor = Color.WHITE;
    private int progress = 0;

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static float spToPx(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the bounds by half the stroke so that the rounded stroke stays inside the view.
        float half = strokeWidth / 2f;
        arcRect.set(half, half, getWidth() - half, getHeight() - half);
        float startAngle = 270f - arcAngle / 2f;

        // unfilled arc, then the part filled in proportion to the progress
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Draws the track in the text colour at alpha 80 out of 255.
        paint.setColor(Color.argb(80, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        canvas.drawArc(arcRect, startAngle, arcAngle, false, paint);
        paint.setColor(textColor);
        // For example, progress 50 sweeps 270 * 50 / 100 = 135 degrees.
        canvas.drawArc(arcRect, startAngle, arcAngle * progress / 100f, false, paint);

        // value with the "%" suffix
        paint.setStyle(Paint.Style.FILL);
        String text = String.valueOf(progress);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(text);
        // ascent is negative, so subtracting descent + ascent puts the baseline where the glyphs
        // sit vertically centred.
        float y = (getHeight() - (paint.descent() + paint.ascent())) / 2f;
        // Centres only the number, so the "%" drawn after it extends to the right of centre.
        float x = (getWidth() - textWidth) / 2f;
        canvas.drawText(text, x, y, paint);
        paint.setTextSize(suffixTextSize);
        canvas.drawText("%", x + textWidth, y, paint);
    }
}
