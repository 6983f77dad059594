/*
 * Draws a circular progress indicator: a full background circle with a pie-shaped arc over it
 * whose sweep is proportional to progress out of 100, starting at twelve o'clock. The constructor
 * reads the XML attributes and builds both paints. onSizeChanged then computes the two bounding
 * rectangles from the view size. onDraw paints the background first so the progress arc lands on
 * top. setProgress, setColor and setBackgroundColor update the shared state and call invalidate so
 * the next draw picks it up.
 */
package com.belrito.android.common.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belrito.android.common.AppResources;

public class CircularProgressBar extends View {
    private float                    progress                   = 0;
    /**
     * Defaults come from dimension resources; readAttributes replaces them with any XML values,
     * since each attribute lookup falls back to the current field value.
     */
    private float                    progressWidth              = getResources().getDimension(AppResources.Dimens.default_stroke_width);
    private float                    backgroundProgressWidth    = getResources().getDimension(AppResources.Dimens.default_background_stroke_width);
    
    private int                      progressColor              = Color.BLACK;
    private int                      backgroundColor            = Color.GRAY;
    
    private RectF                    backgroundRect             = new RectF();
    private RectF                    progressRect               = new RectF();
    private Paint                    backgroundPaint;
    private Paint                    progressPaint;
    
    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styles.CircularProgressBar, 0, 0);
        try {
            progress = typedArray.getFloat(AppResources.Styles.CircularProgressBar_cpb_progress, progress);
            progressWidth = typedArray.getDimension(AppResources.Styles.CircularProgressBar_cpb_progressbar_width, progressWidth);
            backgroundProgressWidth = typedArray.getDimension(AppResources.Styles.CircularProgressBar_cpb_background_progressbar_width, backgroundProgressWidth);
            progressColor = typedArray.getInt(AppResources.Styles.CircularProgressBar_cpb_progressbar_color, progressColor);
            backgroundColor = typedArray.getInt(AppResources.Styles.CircularProgressBar_cpb_background_progressbar_color, backgroundColor);
        } finally {
            typedArray.recycle();
        }
        
        // The paints are built here on the constructor path because onSizeChanged later sets the
        // background stroke width on backgroundPaint.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(backgroundColor);
        
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
        
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawArc(backgroundRect, -90, 360, true, backgroundPaint);
        
        // Converts a percentage to degrees: progress 25 gives 25 / 100 * 360 = 90, a quarter sweep
        // clockwise from the top.
        float angle = progress / 100 * 360;
        canvas.drawArc(progressRect, -90, angle, true, progressPaint);

    }
    public void setProgress(float progress) {
        // Values above 100 become 100; no lower bound is applied.
        this.progress = progress <= 100 ? progress : 100;
        invalidate();
    }
    
    public int getColor() {
        return progressColor;
    }
    
    public void setColor(int color) {
        progressColor = color;
        // onDraw reads only the paint, so the paint is updated along with the stored field.
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }
    
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
        requestLayout();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float xpad = 0.85f;
        float Diameter;
        
        // Half the smaller side, scaled to 85%; w / 2 and h / 2 are integer divisions. Example: w
        // = 400, h = 300 gives min(200, 150) * 0.85 = 127.5, and with center (200, 150) the bounds
        // run from 72.5, 22.5 to 327.5, 277.5.
        Diameter = (float) ((Math.min(w / 2, h / 2)) * xpad);

        float centerX = w / 2f;
        float centerY = h / 2f;

        float ProgressArcStarX = centerX - Diameter;
        float ProgressArcStarY = centerY - Diameter;

        float ProgressArcSizeX = centerX + Diameter;
        float ProgressArcSizeY = centerY + Diameter;

        backgroundPaint.setStrokeWidth(backgroundProgressWidth);

        backgroundRect.set(ProgressArcStarX, ProgressArcStarY, ProgressArcSizeX, ProgressArcSizeY);

        // inset the filled arc by half the background ring's stroke, truncated to whole pixels
        float inset = (int) (backgroundProgressWidth / 2);
        // With a 5 px background stroke the inset is 2, so the filled arc's bounds shrink by 2 on
        // each side.
        progressRect.set(ProgressArcStarX + inset,
                         ProgressArcStarY + inset,
                         ProgressArcSizeX - inset,
                         ProgressArcSizeY - inset);

        invalidate();
    }
}
