/*
 * Paints an animated dark backdrop in layers: a base gradient, four drifting coloured glows, a
 * large scaled glyph outline with a periodic light sweep, three pulsing diagonal streaks, rising
 * flickering particles, then a vignette and a darkened lower half. onSizeChanged builds every
 * size-dependent shader and the pixel geometry. onDraw only moves and reuses those objects, so it
 * depends on a prior nonzero size change. The view keeps itself animating by requesting the next
 * frame from each draw. When animators are disabled, time is fixed at 6 seconds and particles stop
 * rising.
 */
package com.zalrolio.launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class AuroraBackgroundView extends View {

    /**
     * The glyph path is treated as 100 units tall; this is its width in the same units, so scaling
     * both by one factor keeps its aspect ratio.
     */
    private static final float GLYPH_W = 99.26f;

    private static final int[] BLOB_COLORS = {
            0xFF5B21D9, 0xFF8B5CF6, 0xFF2E1F8F, 0xFFD98AA0
    };
    /**
     * Peak opacity per glow, index-aligned with BLOB_COLORS; the alpha byte of those colours is
     * discarded when the gradients are built.
     */
    private static final float[] BLOB_ALPHA = {0.34f, 0.24f, 0.30f, 0.10f};

    private static final int PARTICLES = 46;

    private final Paint basePaint = new Paint();
    private final Paint[] blobPaints = new Paint[BLOB_COLORS.length];
    /**
     * Rebuilt on every size change; entry i pairs with the coordinates at streakFrom and streakTo
     * positions 2i and 2i+1.
     */
    private LinearGradient[] streakShaders = new LinearGradient[3];
    private LinearGradient sweepShader;
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphSweep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vignettePaint = new Paint();
    private final Paint bottomPaint = new Paint();

    private final Path glyphPath = GalaxyGlyph.create();
    /**
     * Pixel-space copy of glyphPath, rewritten on each size change so the source path keeps its
     * own units.
     */
    private final Path glyphPx = new Path();
    private final Matrix glyphMatrix = new Matrix();
    private final Matrix sweepMatrix = new Matrix();
    private final float[] streakFrom = new float[6];
    private final float[] streakTo = new float[6];
    /**
     * Replaced in onSizeChanged by the dp widths multiplied by density.
     */
    private float[] streakWidthPx = {2f, 3f, 1f};

    /**
     * Positions are fractions of the view's width and height, so particles keep their layout
     * across resizes; radius is in pixels, velocity in heights per second, phase in radians.
     */
    private final float[] particleX = new float[PARTICLES];
    private final float[] particleY = new float[PARTICLES];
    private final float[] particleRadius = new float[PARTICLES];
    private final float[] particleVelocity = new float[PARTICLES];
    private final float[] particlePhase = new float[PARTICLES];
    /**
     * The fixed seed gives the same particle layout every time the view is constructed.
     */
    private final Random random = new Random(7);

    private final float density;
    private long startTime;
    private long lastFrame;
    private float blobRadius;
    private float glyphX;
    private float glyphY;
    private float glyphW;
    private float glyphH;

    public AuroraBackgroundView(Context context) {
        this(context, null);
    }

    public AuroraBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        startTime = SystemClock.uptimeMillis();
        lastFrame = startTime;
        for (int index = 0; index < blobPaints.length; index++) {
            blobPaints[index] = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        for (int index = 0; index < PARTICLES; index++) {
            resetParticle(index, true);
        }
        glyphFill.setStyle(Paint.Style.FILL);
        glyphFill.setColor(Color.argb(14, 196, 181, 253));
        glyphStroke.setStyle(Paint.Style.STROKE);
        glyphStroke.setStrokeWidth(1.2f * density);
        glyphStroke.setStrokeJoin(Paint.Join.ROUND);
        glyphStroke.setColor(Color.argb(40, 167, 139, 250));
        glyphSweep.setStyle(Paint.Style.FILL);
        streakPaint.setStyle(Paint.Style.STROKE);
        streakPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * With inViewport the particle lands anywhere in the view; otherwise it starts at 1.03, just
     * below the bottom edge, and rises into view. Radius spans 0.6 to 2.0 dp and speed 0.008 to
     * 0.038 heights per second, so crossing the 1.06-height span takes roughly 28 to 132 seconds.
     */
    private void resetParticle(int index, boolean inViewport) {
        particleX[index] = random.nextFloat();
        particleY[index] = inViewport ? random.nextFloat() : 1.03f;
        particleRadius[index] = (0.6f + random.nextFloat() * 1.4f) * density;
        particleVelocity[index] = 0.008f + random.nextFloat() * 0.03f;
        particlePhase[index] = random.nextFloat() * 6.2831f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        basePaint.setShader(new LinearGradient(0, 0, w * 0.4f, h,
                0xFF0B0920, 0xFF05040C, Shader.TileMode.CLAMP));
        // Each glow gradient is centred on the origin and moved into place by drawBlob, so one
        // shader per glow serves every frame's position.
        blobRadius = Math.max(w, h) * 0.62f;
        for (int index = 0; index < blobPaints.length; index++) {
            int rgb = BLOB_COLORS[index] & 0x00FFFFFF;
            // For alpha 0.34 this gives inner 87 and mid 30, fading to fully transparent at the
            // rim.
            int inner = Math.round(BLOB_ALPHA[index] * 255f);
            int mid = Math.round(BLOB_ALPHA[index] * 255f * 0.35f);
            blobPaints[index].setShader(new RadialGradient(0, 0, blobRadius,
                    new int[]{(inner << 24) | rgb, (mid << 24) | rgb, rgb},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        }
        float diagonal = (float) Math.hypot(w, h);
        // Stays clear out to 55% of the radius, then darkens toward the corners.
        vignettePaint.setShader(new RadialGradient(w / 2f, h / 2f, diagonal * 0.62f,
                new int[]{0x00000000, 0x00000000, 0xB3020106},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        bottomPaint.setShader(new LinearGradient(0, h * 0.5f, 0, h,
                0x00030208, 0xA603020A, Shader.TileMode.CLAMP));

        // The glyph fills 84% of the height and is centred at 79% across and 47% down; for h=1000
        // the scale is 8.4 and glyphW is about 833.8, so on a 1080-wide view glyphX is about
        // 436.3.
        float targetH = h * 0.84f;
        float scale = targetH / 100f;
        glyphH = targetH;
        glyphW = GLYPH_W * scale;
        glyphX = w * 0.79f - glyphW / 2f;
        glyphY = h * 0.47f - targetH / 2f;
        glyphMatrix.setScale(scale, scale);
        glyphMatrix.postTranslate(glyphX, glyphY);
        glyphPath.transform(glyphMatrix, glyphPx);
        // The band spans 38% of the glyph's width and is opaque only in its middle; its position
        // is set each frame through the local matrix.
        sweepShader = new LinearGradient(0, 0, glyphW * 0.38f, 0,
                new int[]{0x00C4B5FD, 0x4DC4B5FD, 0x00C4B5FD},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        glyphSweep.setShader(sweepShader);

        int[] streakColors = {0x38C4B5FD, 0x26A78BFA, 0x1A8B5CF6};
        float[] streakWidths = {2.2f, 3.6f, 1.2f};
        for (int index = 0; index < 3; index++) {
            // Streaks start below the bottom edge at 66%, 73.5% and 81% of the width and rise by
            // 0.97h while moving right by 0.97h, giving 45-degree lines whose gradient fades at
            // both ends.
            float fromX = w * (0.66f + index * 0.075f);
            float fromY = h * 1.04f;
            float toX = fromX + h * 0.97f;
            float toY = h * 0.07f;
            streakFrom[index * 2] = fromX;
            streakFrom[index * 2 + 1] = fromY;
            streakTo[index * 2] = toX;
            streakTo[index * 2 + 1] = toY;
            int color = streakColors[index];
            int colorNoAlpha = color & 0x00FFFFFF;
            streakShaders[index] = new LinearGradient(fromX, fromY, toX, toY,
                    new int[]{colorNoAlpha, color, colorNoAlpha},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        }
        streakWidthPx = new float[]{
                streakWidths[0] * density, streakWidths[1] * density, streakWidths[2] * density
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        // Fixed frame time when animations are disabled.
        float t = animated ? (now - startTime) / 1000f : 6f;
        // Capping the step at 50 ms keeps particles from jumping after a long gap between frames;
        // a zero step freezes them when animators are off.
        float dt = animated ? Math.min(0.05f, (now - lastFrame) / 1000f) : 0f;
        lastFrame = now;

        canvas.drawRect(0, 0, w, h, basePaint);

        // Each glow orbits a fixed anchor with sin and cos terms at different slow rates; glow 0,
        // for example, wanders between 0.12w and 0.32w horizontally.
        drawBlob(canvas, 0, (0.22f + (float) Math.sin(t * 0.21f) * 0.10f) * w,
                (0.92f + (float) Math.cos(t * 0.17f) * 0.08f) * h);
        drawBlob(canvas, 1, (0.88f + (float) Math.cos(t * 0.19f) * 0.07f) * w,
                (0.80f + (float) Math.sin(t * 0.23f) * 0.12f) * h);
        drawBlob(canvas, 2, (0.52f + (float) Math.sin(t * 0.13f) * 0.16f) * w,
                (0.02f + (float) Math.cos(t * 0.29f) * 0.08f) * h);
        drawBlob(canvas, 3, (0.04f + (float) Math.sin(t * 0.15f) * 0.04f) * w,
                (0.04f + (float) Math.cos(t * 0.18f) * 0.05f) * h);

        // The save and restore limit the small drift, at most 6 dp across and 4 dp down, to the
        // glyph layers.
        canvas.save();
        canvas.translate((float) Math.sin(t * 0.12f) * 6f * density,
                (float) Math.cos(t * 0.10f) * 4f * density);
        canvas.drawPath(glyphPx, glyphFill);
        canvas.drawPath(glyphPx, glyphStroke);
        // The sweep runs on a 9-second cycle and shows only during its first 62%. At t=11.79,
        // cycleT is 0.31 and p is 0.5, so the band sits 0.425 glyph widths right of glyphX.
        float cycleT = (t % 9f) / 9f;
        if (cycleT < 0.62f) {
            float p = cycleT / 0.62f;
            float sweepX = glyphX + (-0.45f + p * 1.75f) * glyphW;
            // The band is tilted 18 degrees about its own origin and then moved, and setting the
            // matrix replaces the previous frame's placement.
            sweepMatrix.setRotate(18f, 0, 0);
            sweepMatrix.postTranslate(sweepX, glyphY);
            sweepShader.setLocalMatrix(sweepMatrix);
            glyphSweep.setShader(sweepShader);
            canvas.drawPath(glyphPx, glyphSweep);
        }
        canvas.restore();

        for (int index = 0; index < 3; index++) {
            // Opacity swings between 0.10 and 1.0, and the 1.7-radian offsets keep the three
            // streaks out of step.
            float opacity = 0.55f + 0.45f * (float) Math.sin(t * 0.55f + index * 1.7f);
            streakPaint.setShader(streakShaders[index]);
            streakPaint.setStrokeWidth(streakWidthPx[index]);
            streakPaint.setAlpha(Math.round(opacity * 255f));
            canvas.drawLine(streakFrom[index * 2], streakFrom[index * 2 + 1],
                    streakTo[index * 2], streakTo[index * 2 + 1], streakPaint);
        }
        streakPaint.setShader(null);

        for (int index = 0; index < PARTICLES; index++) {
            particleY[index] -= particleVelocity[index] * dt;
            particleX[index] += (float) Math.sin(t * 0.3f + particlePhase[index]) * 0.0003f;
            // A particle past 3% above the top is recycled below the bottom with a new column,
            // size and speed.
            if (particleY[index] < -0.03f) {
                resetParticle(index, false);
            }
            // Brightness flickers between 0.18 and 0.73 of full alpha.
            float flicker = 0.18f + 0.55f * (0.5f + 0.5f * (float) Math.sin(
                    t * 1.3f + particlePhase[index]));
            float x = particleX[index] * w;
            float y = particleY[index] * h;
            // Only particles wider than 1.5 dp get a soft halo of 3.2 times the radius at 16% of
            // the core's alpha.
            if (particleRadius[index] > 1.5f * density) {
                particlePaint.setColor(Color.argb(Math.round(flicker * 255f * 0.16f), 196, 181, 253));
                canvas.drawCircle(x, y, particleRadius[index] * 3.2f, particlePaint);
            }
            particlePaint.setColor(Color.argb(Math.round(flicker * 255f), 224, 214, 255));
            canvas.drawCircle(x, y, particleRadius[index], particlePaint);
        }

        // The vignette and bottom fade come last so they darken every layer beneath them.
        canvas.drawRect(0, 0, w, h, vignettePaint);
        canvas.drawRect(0, h * 0.5f, w, h, bottomPaint);

        // The loop stops while animators are off or the view is hidden, and resumes only when
        // something else invalidates the view.
        if (animated && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Translating the canvas moves the origin-centred gradient together with the circle.
     */
    private void drawBlob(Canvas canvas, int index, float cx, float cy) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.drawCircle(0, 0, blobRadius, blobPaints[index]);
        canvas.restore();
    }
}
