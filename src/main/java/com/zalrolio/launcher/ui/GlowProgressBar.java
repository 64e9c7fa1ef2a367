/*
 * Paints a rounded progress bar from the ProgressBar's progress and max: a track, a gradient fill,
 * a shimmer band clipped to the fill, and a glowing head at the fill's end. onSizeChanged builds
 * the size-based shimmer and head shaders, and onDraw returns early until that has happened. Each
 * draw asks for the next frame while the view is shown, so the shimmer keeps moving even when
 * progress does not change.
 */
package com.zalrolio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Determinate bar with a glowing leading edge and a sweeping shimmer on the fill. */
public class GlowProgressBar extends ProgressBar {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final RectF fillRect = new RectF();
    private final Path clip = new Path();
    private final Matrix shimmerMatrix = new Matrix();

    private LinearGradient shimmerShader;
    private final float density;
    private float shimmerWidth;

    public GlowProgressBar(Context context) {
        this(context, null);
    }

    public GlowProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x26FFFFFF);
        shimmerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // The shimmer band is 18% of the width but at least 60 dp; at 300 px wide and density 2
        // that is max(120, 54) = 120 px.
        shimmerWidth = Math.max(60f * density, w * 0.18f);
        shimmerShader = new LinearGradient(0, 0, shimmerWidth, 0,
                new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        shimmerPaint.setShader(shimmerShader);
        headPaint.setShader(new RadialGradient(0, 0, h / 2f,
                new int[]{0xFFFFFFFF, 0x99B69CFF, 0x00B69CFF},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0 || shimmerShader == null) {
            return;
        }
        float maxBarH = 5f * density;
        // The bar is 5 dp tall, or the full height if the view is shorter, centred vertically with
        // fully rounded ends. Example: h 24 px at density 2 gives barH 10, top 7, bottom 17 and
        // corner 5.
        float barH = Math.min(h, maxBarH);
        float top = (h - barH) / 2f;
        float bottom = top + barH;
        float corner = barH / 2f;

        trackRect.set(0, top, w, bottom);
        canvas.drawRoundRect(trackRect, corner, corner, trackPaint);

        // max is floored at 1 to avoid dividing by zero, and the fraction is clamped so progress
        // outside 0 to max still draws inside the track.
        int max = Math.max(1, getMax());
        float fraction = Math.max(0f, Math.min(1f, (float) getProgress() / max));
        float fillRight = w * fraction;
        if (fillRight > 0f) {
            // The fill is at least barH wide, so even a tiny fraction draws as a full rounded cap.
            fillRect.set(0, top, Math.max(fillRight, barH), bottom);
            // The gradient spans only the filled width, so its whole range stays visible,
            // compressed into short fills.
            fillPaint.setShader(new LinearGradient(0, 0, Math.max(fillRight, 1f), 0,
                    0xFF5B21D9, 0xFFB69CFF, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(fillRect, corner, corner, fillPaint);

            // Shimmer sweeps across the filled portion
            long now = SystemClock.uptimeMillis();
            float period = 1600f;
            // In each 1600 ms cycle, the band's left edge moves from -shimmerWidth to the fill's
            // right end, so the band enters fully hidden and leaves just as it clears the fill.
            float progress = (now % (long) period) / period;
            float travel = fillRect.right + shimmerWidth;
            float x = -shimmerWidth + progress * travel;
            clip.reset();
            clip.addRoundRect(fillRect, corner, corner, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            shimmerMatrix.setTranslate(x, 0f);
            shimmerShader.setLocalMatrix(shimmerMatrix);
            shimmerPaint.setShader(shimmerShader);
            canvas.drawRect(x, top, x + shimmerWidth, bottom, shimmerPaint);
            canvas.restore();

            // Bright leading head
            canvas.save();
            // The head is centred one corner radius inside the fill's right end, on the centre of
            // its rounded cap.
            canvas.translate(Math.max(fillRight, barH) - corner, h / 2f);
            canvas.drawCircle(0, 0, h / 2f, headPaint);
            canvas.restore();
        }

        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
