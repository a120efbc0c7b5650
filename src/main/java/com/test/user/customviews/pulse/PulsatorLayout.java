/*
 * start() creates one endlessly repeating three-second animator whose only job is to call
 * invalidate() on each frame. onDraw reads its fraction to place the circles, and stop() cancels
 * and drops it, after which onDraw draws nothing. A null animator field means stopped, so a second
 * start() returns without creating another animator.
 */
package com.test.user.customviews.pulse;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws circles growing from its centre and fading out, behind its children, while
 * started.
 */
public class PulsatorLayout extends RelativeLayout {

    private static final int COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    public PulsatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing this flag is what lets the circles be drawn at
        // all.
        setWillNotDraw(false);
        paint.setColor(0xFF3498DB);
    }

    public void start() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < COUNT; i++) {
            // Each circle is offset by a third of the cycle. At fraction 0.5 the circles sit at
            // 0.5, 0.83 and 0.17 of the radius, with alpha about 127, 42 and 212, so one circle is
            // starting as another fades.
            float fraction = (animator.getAnimatedFraction() + (float) i / COUNT) % 1f;
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * fraction, paint);
        }
    }
}
