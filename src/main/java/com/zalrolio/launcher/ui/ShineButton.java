/*
 * Draws around the normal button drawing: a pulsing elliptical halo first, then the standard
 * content, then a slanted shine band clipped to a rounded rectangle, a pulsing rim and a divider
 * after the start icon. onSizeChanged builds the clip, the band and the shaders, and the shine and
 * rim wait until it has run. While the button is enabled and shown, each draw asks for the next
 * frame; when it is disabled, the halo, shine and rim are skipped.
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
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatButton;

/** Call-to-action with a glowing aura and a shine that periodically sweeps across. */
public class ShineButton extends AppCompatButton {
    private final Path clip = new Path();
    private final Path band = new Path();
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix shineMatrix = new Matrix();
    private LinearGradient shineShader;
    private final float radius;
    private final float density;
    private float bandWidth;
    private float skew;

    public ShineButton(Context context) {
        this(context, null);
    }

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        radius = 18f * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.2f * density);
        borderPaint.setColor(0xFFFFFFFF);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(1f * density);
        dividerPaint.setColor(0x55FFFFFF);
        shinePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);

        // For h 48 px the band is 52.8 px wide, and its top edge sits 26.4 px right of its bottom
        // edge, which makes it a slanted parallelogram.
        bandWidth = h * 1.1f;
        skew = h * 0.55f;
        shineShader = new LinearGradient(0, 0, bandWidth, 0,
                new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        shinePaint.setShader(shineShader);
        // The halo gradient has radius 1, so onDraw can stretch it into any ellipse by scaling the
        // canvas.
        glowPaint.setShader(new RadialGradient(0, 0, 1f,
                new int[]{0x997C3AED, 0x447C3AED, 0x007C3AED},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        band.reset();
        band.moveTo(skew, 0);
        band.lineTo(skew + bandWidth, 0);
        band.lineTo(bandWidth, h);
        band.lineTo(0, h);
        band.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        long now = SystemClock.uptimeMillis();

        // Soft halo behind the button
        if (w > 0 && h > 0 && shineShader != null && isEnabled()) {
            // Halo alpha swings between 0.55 and 0.90 of full (140 to 230) on a cycle of about 6.9
            // s.
            float glowPulse = 0.5f + 0.5f * (float) Math.sin(now / 1100.0);
            glowPaint.setAlpha(Math.round((0.55f + 0.35f * glowPulse) * 255f));
            canvas.save();
            canvas.translate(w / 2f, h / 2f + h * 0.10f);
            // The scale turns the unit circle into an ellipse 1.24 w wide and 2.1 h tall, centred
            // 10% of h below the middle.
            canvas.scale(w * 0.62f, h * 1.05f);
            canvas.drawCircle(0f, 0f, 1f, glowPaint);
            canvas.restore();
        }

        // Drawing the halo before this call puts it behind the button's background and text.
        super.onDraw(canvas);
        if (w <= 0 || h <= 0 || shineShader == null) {
            return;
        }
        // Shine sweep (animated only while enabled)
        if (isEnabled()) {
            canvas.save();
            canvas.clipPath(clip);

            float period = 4200f;
            float active = 950f;
            // The band moves only during the first 950 ms of each 4200 ms cycle. It starts with
            // its rightmost corner at x 0 and ends at w + skew, with the whole band past the right
            // edge, so it enters and leaves outside the clip.
            float leadInOut = -bandWidth - skew;
            float travel = w + bandWidth + skew * 2f;
            long t = now % (long) period;
            if (t < active) {
                float progress = t / active;
                float x = leadInOut + travel * progress;
                // The canvas translation below moves the gradient with the band.
                shineMatrix.reset();
                shineShader.setLocalMatrix(shineMatrix);
                shinePaint.setShader(shineShader);
                canvas.save();
                canvas.translate(x, 0f);
                canvas.drawPath(band, shinePaint);
                canvas.restore();
            }
            canvas.restore();

            // Pulsing rim light
            float rimPulse = 0.5f + 0.5f * (float) Math.sin(now / 900.0);
            // Rim alpha pulses between 26 and 66 on a cycle of about 5.7 s.
            borderPaint.setAlpha(Math.round((0.10f + 0.16f * rimPulse) * 255f));
            // Insetting by half the stroke width keeps the stroke inside the view, and reducing
            // the radius by the same amount keeps the corners concentric with the clip.
            float inset = borderPaint.getStrokeWidth() / 2f;
            rect.set(inset, inset, w - inset, h - inset);
            canvas.drawRoundRect(rect, radius - inset, radius - inset, borderPaint);
        }

        // Icon divider
        if (getCompoundDrawablesRelative()[0] != null || getCompoundDrawables()[0] != null) {
            // The line sits half the drawable padding before the text start, in the gap after the
            // icon, and spans the middle 44% of the height; getScrollX keeps it fixed when the
            // text scrolls.
            float dx = getScrollX() + getCompoundPaddingLeft() - getCompoundDrawablePadding() / 2f;
            canvas.drawLine(dx, h * 0.28f, dx, h * 0.72f, dividerPaint);
        }

        if (isEnabled() && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(180)
                        .setInterpolator(new OvershootInterpolator(2.2f)).start();
                break;
            default:
                break;
        }
        // Delegating keeps the button's normal press, click and state handling; the scale
        // animation only adds to it.
        return super.onTouchEvent(event);
    }
}
