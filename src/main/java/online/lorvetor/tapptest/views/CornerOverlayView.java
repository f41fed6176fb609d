/*
 * Draws four rounded corner brackets just inside the view's edges, like a viewfinder frame. init
 * builds one stroke Paint plus a Path and RectF that onDraw reuses, resetting the Path for each
 * corner in turn. Each corner is a straight arm, a quarter arc and a second arm. The setters store
 * a new length, radius or color and call invalidate to redraw, and the color setter first rebuilds
 * the Paint through init.
 */
package online.lorvetor.tapptest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CornerOverlayView extends View {

    private Paint paint;
    private Path path;
    private RectF rectF;

    /**
     * Each arm spans this many pixels from the corner, arc included, so it should stay at least
     * cornerRadius.
     */
    private float cornerLength = 60f; 
    private float cornerRadius = 12f;
    private String cornerColor = "#FFFFFF";

    public CornerOverlayView(Context context) { super(context); init(); }
    public CornerOverlayView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public CornerOverlayView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor(cornerColor));
        paint.setStrokeWidth(10f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true); // сглаживание
        path = new Path();
        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        // A stroke is centred on its path, so shifting every coordinate by half the width (5 for
        // the 10f stroke) keeps the outer edge on the view boundary.
        float strokeOffset = paint.getStrokeWidth() / 2;

        // ---- Top-left corner ----
        path.reset();
        path.moveTo(cornerLength + strokeOffset, strokeOffset);
        path.lineTo(cornerRadius + strokeOffset, strokeOffset);
        rectF.set(strokeOffset, strokeOffset, cornerRadius*2 + strokeOffset, cornerRadius*2 + strokeOffset);
        // Starts at the top of the oval (-90°) and sweeps 90° counterclockwise to its left side,
        // turning the top arm into the left arm; with radius 12 the oval spans 5 to 29 on both
        // axes.
        path.arcTo(rectF, -90, -90, false);
        path.lineTo(strokeOffset, cornerLength + strokeOffset);
        canvas.drawPath(path, paint);

        // ---- Top-right corner ----
        path.reset();
        path.moveTo(w - cornerLength - strokeOffset, strokeOffset);
        path.lineTo(w - cornerRadius - strokeOffset, strokeOffset);
        rectF.set(w - cornerRadius*2 - strokeOffset, strokeOffset, w - strokeOffset, cornerRadius*2 + strokeOffset);
        path.arcTo(rectF, -90, 90, false);
        path.lineTo(w - strokeOffset, cornerLength + strokeOffset);
        canvas.drawPath(path, paint);

        // ---- Bottom-left corner ----
        path.reset();
        path.moveTo(strokeOffset, h - cornerLength - strokeOffset);
        path.lineTo(strokeOffset, h - cornerRadius - strokeOffset);
        rectF.set(strokeOffset, h - cornerRadius*2 - strokeOffset, cornerRadius*2 + strokeOffset, h - strokeOffset);
        // Goes from the left side (180°) counterclockwise to the bottom (90°), joining the left
        // arm to the bottom arm.
        path.arcTo(rectF, 180, -90, false);
        path.lineTo(cornerLength + strokeOffset, h - strokeOffset);
        canvas.drawPath(path, paint);

        // ---- Bottom-right corner ----
        path.reset();
        path.moveTo(w - strokeOffset, h - cornerLength - strokeOffset);
        path.lineTo(w - strokeOffset, h - cornerRadius - strokeOffset);
        rectF.set(w - cornerRadius*2 - strokeOffset, h - cornerRadius*2 - strokeOffset, w - strokeOffset, h - strokeOffset);
        path.arcTo(rectF, 0, 90, false);
        path.lineTo(w - cornerLength - strokeOffset, h - strokeOffset);
        canvas.drawPath(path, paint);
    }

    /* ===== Методы для изменения стилей извне ===== */
    public void setCornerRadius(float radius) { this.cornerRadius = radius; invalidate(); }
    public void setCornerLength(float length) { this.cornerLength = length; invalidate(); }
    /**
     * init runs Color.parseColor on the new string, which throws IllegalArgumentException for a
     * color it cannot parse.
     */
    public void setCornerColor(String color) { this.cornerColor = color; init(); invalidate(); }

}
