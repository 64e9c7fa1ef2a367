/*
 * Draws a vector glyph centred in the view and plays a timed intro over it, driven by one reveal
 * value from 0 to 1. onSizeChanged fits the glyph to the view and builds the measure and shaders,
 * so nothing draws until it has run with a non-zero size. startReveal animates reveal and records
 * when it reached 1. onDraw maps reveal to overlapping halo, outline and fill phases, then uses
 * the recorded time to loop a sheen. onDraw starts the intro itself whenever the started flag is
 * clear, and a visibility change clears it.
 */
package com.zalrolio.launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Logo glyph with an intro: the outline draws on, then the gradient fill fades in
 * while the outline fades out; afterwards a soft sheen sweeps across and a halo
 * pulses behind it.
 */
public class GalaxyLogoView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * glyph stays in its own unit coordinates; glyphPx is the copy transformed to view pixels, and
     * every draw call uses it.
     */
    private final Path glyph = GalaxyGlyph.create();
    private final Path glyphPx = new Path();
    private final Path partial = new Path();
    private final Matrix matrix = new Matrix();
    private final Matrix sweepMatrix = new Matrix();
    private final float[] pos = new float[2];

    private PathMeasure measure;
    private LinearGradient sweepShader;
    private float glyphLeft;
    private float glyphTop;
    private float glyphWidth;
    private float length;
    private float reveal = 0f; // 0..1
    private ValueAnimator animator;
    private boolean started = false;

    // Sweep loop state
    private long revealEndedAt = 0L;
    /**
     * Each sheen cycle lasts 4200 ms, and the sheen moves only during the first 45% of it (1890
     * ms); the rest is a pause.
     */
    private static final long SWEEP_LOOP_MS = 4200L;
    private static final float SWEEP_ACTIVE_FRACTION = 0.45f;
    private static final float SWEEP_ANGLE_DEG = 18f;

    private final float density;

    public GalaxyLogoView(Context context) {
        this(context, null);
    }

    public GalaxyLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(0xFFC4B5FD);
        sweepPaint.setStyle(Paint.Style.FILL);
        setContentDescription("Galaxy City");
    }

    /** Restarts the intro animation. Safe to call repeatedly. */
    public void startReveal() {
        // Cancelling first keeps an earlier animator's listener from writing reveal while the new
        // run starts from zero.
        if (animator != null) {
            animator.cancel();
        }
        started = true;
        reveal = 0f;
        revealEndedAt = 0L;
        // With system animations off, the intro is skipped: the logo shows fully drawn at once and
        // the sheen clock starts now.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            reveal = 1f;
            revealEndedAt = SystemClock.uptimeMillis();
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1900);
        animator.setInterpolator(new DecelerateInterpolator(1.1f));
        animator.addUpdateListener(a -> {
            reveal = (float) a.getAnimatedValue();
            // The zero check keeps the first moment reveal reached 1, so later updates do not push
            // the start of the sheen loop forward.
            if (reveal >= 1f && revealEndedAt == 0L) {
                revealEndedAt = SystemClock.uptimeMillis();
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // re-run the intro on the next draw whenever the view becomes visible
            started = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // The glyph box takes 58% of the shorter side. Example: a 400x300 view gives size 174,
        // scale 1.74, glyphWidth about 172.7, glyphLeft about 113.6 and glyphTop 63.
        float size = Math.min(w, h) * 0.58f;
        // glyph path is defined in a 100-unit box, 99.26 units wide
        float scale = size / 100f;
        glyphWidth = 99.26f * scale;
        glyphLeft = (w - glyphWidth) / 2f;
        glyphTop = (h - size) / 2f;

        matrix.setScale(scale, scale);
        matrix.postTranslate(glyphLeft, glyphTop);
        glyph.transform(matrix, glyphPx);

        measure = new PathMeasure(glyphPx, true);
        length = measure.getLength();

        // The stroke is 2.2% of the glyph box and never thinner than 1.4 dp. For size 174 at
        // density 2 it is max(2.8, 3.83) = 3.83 px.
        strokePaint.setStrokeWidth(Math.max(1.4f * density, size * 0.022f));
        fillPaint.setShader(new LinearGradient(glyphLeft, glyphTop, glyphLeft + glyphWidth,
                glyphTop + size, 0xFFFFFFFF, 0xFFD6CBFF, Shader.TileMode.CLAMP));
        float radius = Math.min(w, h) / 2f;
        glowPaint.setShader(new RadialGradient(w / 2f, h / 2f, radius,
                new int[]{0xB37C3AED, 0x667C3AED, 0x007C3AED},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));

        headPaint.setShader(new RadialGradient(0, 0, 9f * density,
                new int[]{0xFFFFFFFF, 0x99C4B5FD, 0x00C4B5FD},
                new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));

        // The sheen gradient is 42% of the glyph width and starts at x 0; onDraw positions it each
        // frame with a local matrix.
        float sweepWidth = glyphWidth * 0.42f;
        sweepShader = new LinearGradient(0f, 0f, sweepWidth, 0f,
                new int[]{0x007C3AED, 0xCCB69CFF, 0x007C3AED},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        sweepPaint.setShader(sweepShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (measure == null || getWidth() <= 0) {
            return;
        }
        if (!started) {
            startReveal();
        }
        long now = SystemClock.uptimeMillis();
        float w = getWidth();
        float h = getHeight();

        // Breathing halo behind the mark
        float glowIn = clamp((reveal - 0.15f) / 0.6f);
        // pulse swings between 0.6 and 1.0 about every 3.5 s and scales the halo alpha after
        // glowIn has faded the halo in between reveal 0.15 and 0.75.
        float pulse = 0.8f + 0.2f * (float) Math.sin((now / 1000f) * 1.8f);
        glowPaint.setAlpha(Math.round(glowIn * 255f * pulse));
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, glowPaint);

        // The outline draws on over reveal 0 to 0.55, and the fill fades in over reveal 0.42 to
        // 0.80. Example: at reveal 0.5, stroke is about 0.91 and fill about 0.21, so the outline
        // is drawn at alpha 201.
        float stroke = clamp(reveal / 0.55f);
        float fill = clamp((reveal - 0.42f) / 0.38f);

        // Drawing-on stroke, leading edge glowing
        if (fill < 1f && stroke > 0f) {
            // getSegment appends to its destination path, so partial has to be cleared every
            // frame.
            partial.reset();
            measure.getSegment(0f, length * stroke, partial, true);
            strokePaint.setAlpha(Math.round((1f - fill) * 255f));
            canvas.drawPath(partial, strokePaint);

            if (stroke < 1f) {
                measure.getPosTan(length * stroke, pos, null);
                canvas.save();
                canvas.translate(pos[0], pos[1]);
                canvas.drawCircle(0, 0, 9f * density, headPaint);
                canvas.restore();
            }
        }

        // Gradient fill fading in
        if (fill > 0f) {
            fillPaint.setAlpha(Math.round(fill * 255f));
            canvas.drawPath(glyphPx, fillPaint);
        }

        // Recurring sheen sweep once the logo is fully drawn
        if (revealEndedAt != 0L) {
            // The modulo repeats the sheen indefinitely, counting from the end of the reveal.
            // Example: 945 ms into a cycle gives sweepT 0.225 and progress 0.5, which puts the
            // band at glyphLeft plus 0.4 glyph widths.
            long sinceReveal = (now - revealEndedAt) % SWEEP_LOOP_MS;
            float sweepT = sinceReveal / (float) SWEEP_LOOP_MS;
            if (sweepT < SWEEP_ACTIVE_FRACTION) {
                float progress = sweepT / SWEEP_ACTIVE_FRACTION; // 0 -> 1
                // Running from half a width before the glyph to 1.3 widths after it, the band
                // starts and ends clear of the glyph's edges.
                float startX = -0.5f * glyphWidth;
                float endX = 1.3f * glyphWidth;
                float x = glyphLeft + startX + (endX - startX) * progress;
                sweepMatrix.setRotate(SWEEP_ANGLE_DEG, 0f, 0f);
                sweepMatrix.postTranslate(x, glyphTop);
                sweepShader.setLocalMatrix(sweepMatrix);
                sweepPaint.setShader(sweepShader);
                canvas.drawPath(glyphPx, sweepPaint);
            }
        }

        // Asking for the next frame from inside onDraw keeps the halo and sheen moving while the
        // view is shown; with animations off, the last frame stays still.
        if (isShown() && ValueAnimator.areAnimatorsEnabled()) {
            postInvalidateOnAnimation();
        }
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
