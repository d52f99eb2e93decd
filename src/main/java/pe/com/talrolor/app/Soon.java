/*
 * Animates the single tvSoon label. It grows from almost nothing to full size while fading in,
 * then pulses by shrinking to 75% and growing back a fixed number of times. Each animation's end
 * listener starts the next one, and count decides when the chain stops.
 */
package pe.com.talrolor.app;

import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class Soon extends BaseActivity {

    /**
     * Scale factors: 0.01 is the starting size of the pop-in, 1.0 is full size and 0.75 is the low
     * point of each pulse.
     */
    private static final float ESCALA_INICIAL = 0.01f;
    private static final float ESCALA_FINAL = 1.0f;
    private static final float REDUCCION = 0.75f;

    /**
     * Milliseconds: 1500 for the pop-in and fade, 1000 for each half of a pulse.
     */
    private static final int DURATION = 1500;
    private static final int BOUND_DURATION = 1000;
    /**
     * count starts at 1 and animationReduce runs only while count < NB. With NB 3, counts 1 and 2
     * each shrink and grow, and at 3 the chain ends. That gives two pulses and a total of 1500 + 2
     * × 2000 = 5500 ms.
     */
    private static final int NB = 3;

    private TextView tvSoon;
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soon);
        this.setInsets(R.id.llSoon);
        this.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar());

        this.tvSoon = this.findViewById(R.id.tvSoon);

        animationInicial();

    }

    private void animationInicial(){

        // Pivots of 0.5 relative to the view make every scale happen around the label's centre.
        ScaleAnimation scale = new ScaleAnimation(
                ESCALA_INICIAL,ESCALA_FINAL,
                ESCALA_INICIAL,ESCALA_FINAL,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scale.setDuration(DURATION);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationReduce();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alpha = new AlphaAnimation(0f,1f);
        alpha.setDuration(DURATION);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());

        // Passing true makes the scale and the fade share one interpolator. The end listener on
        // scale starts the first pulse.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(alpha);

        tvSoon.startAnimation(set);

    }

    private void animationReduce(){
        // Runs after the pop-in and after each grow-back. Once count reaches NB it starts nothing,
        // and the label stays at full size.
        if(count < NB) {
            ScaleAnimation scale = new ScaleAnimation(
                    ESCALA_FINAL, REDUCCION,
                    ESCALA_FINAL, REDUCCION,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            scale.setDuration(BOUND_DURATION);
            scale.setInterpolator(new AccelerateDecelerateInterpolator());

            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationAumenta();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            tvSoon.startAnimation(scale);

        }
    }

    private void animationAumenta(){

        ScaleAnimation scale = new ScaleAnimation(
                REDUCCION, ESCALA_FINAL,
                REDUCCION, ESCALA_FINAL,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scale.setDuration(BOUND_DURATION);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // count rises only after a full shrink-and-grow cycle, just before animationReduce
                // checks it again.
                count++;
                animationReduce();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tvSoon.startAnimation(scale);

    }

}
