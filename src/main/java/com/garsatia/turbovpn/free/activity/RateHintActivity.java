/*
 * Plays a timed guide showing how to rate with five stars, then closes itself. A main-thread
 * Handler drives the steps by message code. onStart posts 0 after 1000 ms; 0 starts the hint
 * animation and posts 3 after 800 ms; 3 slides the star row up. The animation listener replays the
 * hint once, then posts 1 after 500 ms; 1 shows the tap and turns the stars green; 2 finishes 1600
 * ms later. onStop drops every pending message and finishes.
 */
package com.garsatia.turbovpn.free.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsatia.turbovpn.free.R;

public class RateHintActivity extends AppCompatActivity {

    private ImageView starImageView1;
    private ImageView starImageView2;
    private ImageView starImageView3;
    private ImageView starImageView4;
    private ImageView starImageView5;
    private ImageView handTapImageView;
    private RelativeLayout starLayout;
    private ImageView hintImageView;

    /**
     * Created on the UI thread while the activity is constructed, so each message runs there and
     * may touch the views bound in onCreate.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://show hint
                    hintImageView.setVisibility(View.VISIBLE);
                    hintImageView.startAnimation(createHintAnimation());
                    handler.sendEmptyMessageDelayed(3, 800);
                    break;
                case 1://show tap
                    handTapImageView.setImageResource(R.drawable.ic_guide_tap2);
                    handTapImageView.setVisibility(View.VISIBLE);
                    // The hand fades from visible to transparent over 1200 ms while the stars stay
                    // green until message 2 closes the screen.
                    handTapImageView.animate().alpha(0f).setDuration(1200);

                    starImageView1.setImageResource(R.drawable.ic_guide_star_green);
                    starImageView2.setImageResource(R.drawable.ic_guide_star_green);
                    starImageView3.setImageResource(R.drawable.ic_guide_star_green);
                    starImageView4.setImageResource(R.drawable.ic_guide_star_green);
                    starImageView5.setImageResource(R.drawable.ic_guide_star_green);

                    handler.sendEmptyMessageDelayed(2, 1600);
                    break;
                case 2://exit
                    RateHintActivity.this.finish();
                    break;
                case 3://show stars
                    // Places the row 80% of the screen height below its spot, for example 1536 px
                    // on a 1920 px tall screen, then animates it back to 0 over 1700 ms.
                    float startTranslationY = RateHintActivity.this.getResources().getDisplayMetrics().heightPixels * 0.8f;
                    starLayout.setTranslationY(startTranslationY);
                    starLayout.setVisibility(View.VISIBLE);
                    starLayout.animate().translationY(0f).setDuration(1700);
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);
        bindViews();
    }

    private void bindViews() {
        starImageView1 = findViewById(R.id.starImageView1);
        starImageView2 = findViewById(R.id.starImageView2);
        starImageView3 = findViewById(R.id.starImageView3);
        starImageView4 = findViewById(R.id.starImageView4);
        starImageView5 = findViewById(R.id.starImageView5);
        handTapImageView = findViewById(R.id.handTapImageView);
        starLayout = findViewById(R.id.starLayout);
        hintImageView = findViewById(R.id.imageViewHint);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because onStop finishes the activity, this sequence starts at most once per instance.
        handler.sendEmptyMessageDelayed(0, 1000);

        Toast toast = Toast.makeText(this, R.string.rate_star_hint, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing null removes every queued message and callback of this handler, so no later step
        // fires after the screen stops.
        handler.removeCallbacksAndMessages(null);
        this.finish();
    }

    /**
     * Built fresh for each play because the listener replays the hint by starting a new instance.
     * It fades in, then slides up by 30% of the parent's height from 150 ms, then fades out from
     * 300 ms.
     */
    private Animation createHintAnimation() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);

        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -0.3f
        );
        translate.setDuration(300);
        translate.setStartOffset(150);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.setStartOffset(300);

        // false lets each child keep its own interpolator rather than sharing the set's.
        final AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(translate);
        animation.addAnimation(fadeOut);

        // Keeps the final faded-out state once a play ends instead of snapping back to the start.
        animation.setFillAfter(true);
        animation.setDuration(900);
        animation.setAnimationListener(animationListener);

        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(2);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * One listener instance serves every play, so playCount survives from the first hint animation
     * to the second.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        private int playCount = 0;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // First end: playCount goes from 0 to 1 and the hint plays again. Second and later
            // ends: the stars are made visible and message 1 is posted after 500 ms.
            if (playCount++ == 0) {
                hintImageView.startAnimation(createHintAnimation());
            } else {
                starLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
