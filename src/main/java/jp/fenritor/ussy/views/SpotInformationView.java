/*
 * Shows a text message in an overlay that fades in and then fades out and is removed from the
 * layout three seconds after the latest call. showInfromation writes the text, fades the view in
 * only when it is GONE, and restarts a single Timer, so repeated calls keep the message up longer.
 * The timer fires on a background thread, so both fades are posted to the text view's message
 * queue rather than run there. Because the constructor casts its Context, the view must be
 * inflated with an Activity.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 情報を一時的に表示するViewクラスです。
 */
public class SpotInformationView extends RelativeLayout
{
    private Activity _parent = null;
    private Timer _timer = null;

    public SpotInformationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The cast means any non-Activity Context fails here with a ClassCastException.
        _parent = (Activity)context;

        // インフレート
        LayoutInflater.from(context).inflate(R.layout.spot_information, this);

        // 初期状態ではGONEとする
        this.setVisibility(GONE);
    }

    /**
     * 情報を表示します。
     * 一定時間後にフェードアウトで非表示にします。
     * @param info 表示する情報
     */
    public void showInfromation(String info)
    {
        // The lookup goes through the whole Activity window, not this view, so the first view with
        // this id in the activity is the one updated.
        final TextView textView = (TextView)_parent.findViewById(R.id.spotInfromationText);
        textView.setText(info);

        // A call while the view is already visible only replaces the text and resets the countdown
        // below, with no second fade-in.
        if (this.getVisibility() == GONE) {
            showWithAlphaAnimation(textView);
        }
        // Cancelling the old timer drops its pending hide, so only the latest call's 3000 ms
        // counts: calls at 0 s and 2 s hide the view at about 5 s.
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread; hideWithAlphaAnimation posts the real work to
                // the UI thread.
                hideWithAlphaAnimation(textView);
            }
        }, 3000);
    }

    private void showWithAlphaAnimation(final TextView textView)
    {
        textView.post(new Runnable()
        {
            public void run()
            {
                // Visibility is set before the 500 ms fade from alpha 0 to 1, otherwise the
                // animation would run on a GONE view and show nothing.
                SpotInformationView.this.setVisibility(View.VISIBLE);

                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                textView.startAnimation(animation);
            }
        });
    }

    private void hideWithAlphaAnimation(final TextView textView)
    {
        textView.post(new Runnable()
        {
            public void run()
            {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // GONE is applied only after the 500 ms fade ends, and clearing _timer
                        // marks that no hide is pending.
                        SpotInformationView.this.setVisibility(View.GONE);
                        _timer = null;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                textView.startAnimation(animation);
            }
        });

    }
}
