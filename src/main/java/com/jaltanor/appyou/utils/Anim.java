/*
 * Runs a float from a start value to an end value over a duration and hands each frame's value to
 * the subclass's update. Construction starts the animation at once: no start call exists. When it
 * ends, the reference is dropped and finished() runs, so stop and end only act on an animation
 * still in progress.
 */
package com.jaltanor.appyou.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class Anim {

    public enum Ease {
        LINEAR,
        IN,
        OUT,
        INOUT,
    }

    private ValueAnimator animator;

    /**
     * The short constructors default to linear easing and to no repeat.
     */
    public Anim(float st, float ep, int duration) {
        this(st, ep, duration, Ease.LINEAR, false);
    }

    public Anim(float st, float ep, int duration, Ease ease) {
        this(st, ep, duration, ease, false);
    }

    public Anim(float st, float ep, int duration, boolean repeat) {
        this(st, ep, duration, Ease.LINEAR, repeat);
    }

    public Anim(float st, float ep, int duration, Ease ease, boolean repeat) {
        // A negative duration is clamped to 0.
        animator = ValueAnimator.ofFloat(st, ep).setDuration(Math.max(0, duration));
        switch (ease) {
            case LINEAR:
                animator.setInterpolator(new LinearInterpolator());
                break;
            case IN:
                animator.setInterpolator(new AccelerateInterpolator());
                break;
            case OUT:
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            case INOUT:
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                update((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared first so stop() and end() after completion do nothing. On Android,
                // cancel also triggers onAnimationEnd, so stop() still leads to finished().
                animator = null;
                Anim.this.finished();
            }
        });

        if (repeat) {
            // An infinite repeat never ends on its own, so finished() runs only after stop() or
            // end().
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }

        animator.start();
    }

    public final void stop() {
        if (animator != null) {
            // cancel leaves the value where it was; end jumps to the final value first.
            animator.cancel();
        }
    }

    public final void end() {
        if (animator != null) {
            animator.end();
        }
    }

    protected abstract void update(float value);

    protected void finished() {
    }
}
