/*
 * Turns an integer style into a preset view animation. The constructor picks a duration for the
 * style, and animate() adds the matching property animators to the inherited animatorSet with
 * playTogether, so all animators of one preset run side by side; animate() does not start the set
 * itself. Styles 0–5 are attention effects on a visible view, and styles 12, 23 and 24 are exits
 * that end at alpha 0. Most other presets animate toward the view's rest state: scale 1, zero
 * rotation and zero translation. Any style outside 0–28 uses the default slide-in from the right.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.CycleInterpolator;

public class AnimatorPreset extends Animator2 {

    /**
     * Set once in each constructor; it selects the branch in animate() and, in the first
     * constructor, the duration.
     */
    public final int style;
    /**
     * Styles 7 and 25 get 700 ms and every other style gets 1000 ms; the value goes into the
     * inherited duration field that styles 11–13 pass to their animators.
     */
    public AnimatorPreset(int style)
    {
        this.style = style;
        switch(style) {
            case 7:
            case 25:
                super.duration = 700;
                break;
            default:
                super.duration = 1000;
        }
    }

    /**
     * Unlike the other constructor, this one leaves super.duration as Animator2 set it.
     */
    public AnimatorPreset(int style, EnumUtil marker)
    {
        this.style = style;
    }

    @Override
    public void animate(final View view)
    {
        // Each case only builds animators and hands them to animatorSet; the keyframes listed in
        // one ofFloat call are spread evenly over the animation's time.
        switch (style)
        {
            case 0:
                // Blinks twice: two full fades to 0 and back to 1.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f, 1f, 0f, 1f)
                );
                break;
            case 1:
                // Rubber-band squash: X and Y scale move in opposite directions (1.25 against
                // 0.75, then 1.15 against 0.85) before settling at 1.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.25f, 0.75f, 1.15f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.75f, 1.25f, 0.85f, 1f)
                );
                break;
            case 2:
                // CycleInterpolator(5) maps the linear time fraction to five sine cycles between
                // -1 and 1, and the two-value range is evaluated as -10 + 20 × fraction. So the
                // view starts and ends at -10 px and swings between -30 and 10 px.
                ObjectAnimator shakeX = ObjectAnimator.ofFloat(view, "translationX", -10f, 10f);
                shakeX.setInterpolator(new CycleInterpolator(5f));
                animatorSet.playTogether(shakeX);
                break;
            case 3:
                // Same five-cycle shake as style 2, on the vertical axis.
                ObjectAnimator shakeY = ObjectAnimator.ofFloat(view, "translationY", -10f, 10f);
                shakeY.setInterpolator(new CycleInterpolator(5f));
                animatorSet.playTogether(shakeY);
                break;
            case 4:
                // Alpha is pinned at 1 with as many keyframes as the rotation, while the rotation
                // swings ±10, ±6 and ±3 degrees and comes back to 0.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "rotation", 0f, 10f, -10f, 6f, -6f, 3f, -3f, 0f)
                );
                break;
            case 5:
                // Shrinks to 0.9, grows to 1.1 and holds that size while rotating ±3 degrees back
                // and forth, then returns to scale 1 and rotation 0.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f),
                        ObjectAnimator.ofFloat(view, "rotation", 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f)
                );
                break;
            case 6:
                // Only the start offset is scaled by density to turn 250 dp into pixels, for
                // example 250 × 2.0 = 500 px on a density-2 screen; the overshoot keyframes -30,
                // 10 and 0 are plain pixels. The view rises from below while fading in.
                DisplayMetrics metrics6 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "translationY", 250 * metrics6.density, -30f, 10f, 0f)
                );
                break;
            case 7:
                // Pops in from half size, overshooting to 1.05 and undershooting to 0.95; this
                // style gets the 700 ms duration from the constructor.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1.05f, 0.95f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1.05f, 0.95f, 1f)
                );
                break;
            case 8:
                // Mirror of style 6 on the X axis, entering from the left with a -250 dp start.
                DisplayMetrics metrics8 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "translationX", -250 * metrics8.density, 30f, -10f, 0f)
                );
                break;
            case 9:
                // Enters from the right, starting 250 dp toward positive X.
                DisplayMetrics metrics9 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "translationX", 250 * metrics9.density, -30f, 10f, 0f)
                );
                break;
            case 10:
                // Drops in from above, starting at -250 dp on Y.
                DisplayMetrics metrics10 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f, 1f),
                        ObjectAnimator.ofFloat(view, "translationY", -250f * metrics10.density, 30f, -10f, 0f)
                );
                break;
            case 11:
                // Styles 11–13 read the inherited duration field when animate() runs, so a
                // duration changed after construction but before animate() is the one used here.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration)
                );
                break;
            case 12:
                // Fade-out exit: the view ends fully transparent.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration)
                );
                break;
            case 13:
                // Zooms in from twice the size while fading in.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 2, 1.5f, 1f).setDuration(duration),
                        ObjectAnimator.ofFloat(view, "scaleY", 2, 1.5f, 1f).setDuration(duration),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration)
                );
                break;
            case 14:
                // Same zoom as style 13 plus a 45-degree turn back to upright, without the
                // per-animator duration.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 2, 1.5f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 2, 1.5f, 1f),
                        ObjectAnimator.ofFloat(view, "rotation", 45f, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                );
                break;
            case 15:
                // Tilts forward from -90 degrees around the X axis while rising 200 dp from below;
                // alpha starts at 0.2, not 0.
                DisplayMetrics metrics15 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationX", -90, 0),
                        ObjectAnimator.ofFloat(view, "translationY", 200 * metrics15.density, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 16:
                // Turns around the Y axis from edge-on (90 degrees) to facing front; alpha is left
                // unchanged.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationY", 90, 0)
                );
                break;
            case 17:
                // Y-axis turn that overshoots to -10 and then 10 degrees, with alpha climbing in
                // four even steps from 0.25 to 1.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationY", 90, -10, 10, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0.25f, 0.5f, 0.75f, 1f)
                );
                break;
            case 18:
                DisplayMetrics metrics18 = view.getContext().getResources().getDisplayMetrics();
                // Y-axis turn combined with a 200 dp slide from the left; style 19 is its mirror
                // from the right, with the turn reversed.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationY", 90, 0),
                        ObjectAnimator.ofFloat(view, "translationX", -200 * metrics18.density, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 19:
                DisplayMetrics metrics19 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationY", -90, 0),
                        ObjectAnimator.ofFloat(view, "translationX", 200 * metrics19.density, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 20:
                DisplayMetrics metrics20 = view.getContext().getResources().getDisplayMetrics();
                // X-axis tilt combined with a 200 dp drop from above.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationX", 90, 0),
                        ObjectAnimator.ofFloat(view, "translationY", -200 * metrics20.density, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 21:
                // X-axis counterpart of style 16.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationX", 90, 0)
                );
                break;
            case 22:
                // X-axis counterpart of style 17.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationX", 90, -10, 10, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0.25f, 0.5f, 0.75f, 1f)
                );
                break;
            case 23:
                // Exit: turns edge-on around Y while fading to 0; style 24 does the same around X.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationY", 0f, 90),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
                );
                break;
            case 24:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotationX", 0f, 90),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
                );
                break;
            case 25:
                // Grows from 0.3 with a dip from 0.9 to 0.8 before reaching 1; the 700 ms duration
                // from the constructor applies to this style.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 0.5f, 0.9f, 0.8f, 0.9f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 0.5f, 0.9f, 0.8f, 0.9f, 1f),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 26:
                // 1080 to 0 degrees is three full turns in reverse, while the view scales up from
                // 0.1 and fades in.
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 0.1f, 0.5f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 0.1f, 0.5f, 1f),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(view, "rotation", 1080f, 720f, 360f, 0f)
                );
                break;
            case 27:
                // Plain slide up from 250 dp below with a fade from 0.2 and no overshoot; style 28
                // slides in from the left the same way.
                DisplayMetrics metrics27 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationY", 250 * metrics27.density, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            case 28:
                DisplayMetrics metrics28 = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationX", -250 * metrics28.density, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
            default:
                // Every style not matched above, including negatives and values over 28, slides in
                // from 250 dp to the right.
                DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationX", 250 * metrics.density, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f)
                );
                break;
        }
    }

}
