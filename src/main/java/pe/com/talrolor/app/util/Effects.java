/*
 * Animates a LinearLayout open or closed over 500 ms by changing its layout height, with an
 * optional callback when the animation is done. Sliding down measures the full height of the
 * content and grows the view from zero to that height. Sliding up shrinks the view from its
 * current measured height to zero and then hides it.
 */
package pe.com.talrolor.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class Effects {

    private static final int time = 500;

    public static void slideDown(LinearLayout linear) {
        slideDown(linear, null);
    }

    public static void slideDown(LinearLayout linear, OnOKResponse callback) {
        linear.setVisibility(View.VISIBLE);

        // Deferred with post, so the measuring and animating run in a later UI-thread message,
        // after the visibility change.
        linear.post(() -> {
            linear.measure(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            int startHeight = 0;

            // The target is the measured height of the content; content measuring 300 px animates
            // the height from 0 to 300.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, linear.getMeasuredHeight());

            ViewGroup.LayoutParams layoutParams = linear.getLayoutParams();
            // The height is forced to 0 before the animation so the view grows from closed; this
            // also covers a view that slideUp left at height 0.
            layoutParams.height = startHeight;
            linear.setLayoutParams(layoutParams);

            valueAnimator.addUpdateListener(animator -> {
                ViewGroup.LayoutParams animatedLayoutParams = linear.getLayoutParams();
                animatedLayoutParams.height = (int) animator.getAnimatedValue();
                linear.setLayoutParams(animatedLayoutParams);
            });

            valueAnimator.setDuration(time);

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams params = linear.getLayoutParams();
                    // Restores WRAP_CONTENT so the view follows later changes in its content
                    // instead of keeping the last animated pixel height.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    linear.setLayoutParams(params);
                    if (callback != null) callback.onOK();
                }
            });

            valueAnimator.start();
        });
    }

    public static void slideUp(LinearLayout linear) {
        slideUp(linear, null);
    }

    public static void slideUp(LinearLayout linear, OnOKResponse callback) {
        // Starts from the last measured height; a view that was never measured (height 0) animates
        // from 0 to 0 and is then hidden.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(linear.getMeasuredHeight(), 0);

        valueAnimator.addUpdateListener(animator -> {
            ViewGroup.LayoutParams layoutParams = linear.getLayoutParams();
            layoutParams.height = (int) animator.getAnimatedValue();
            linear.setLayoutParams(layoutParams);
        });

        valueAnimator.setDuration(time);
        valueAnimator.start();

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The height stays 0 after hiding, and slideDown resets it before animating again.
                linear.setVisibility(View.GONE);
                if (callback != null) callback.onOK();
            }
        });
    }
}
