/*
 * Plays a named transition on a view and, when a callback name is given, has the hosting script
 * activity evaluate that function with the transition name once the transition ends. start()
 * stores the activity, target view, name and callback in fields, then picks a branch by the
 * lowercased name. Flip and crossfade work on the first two children of a container, slide, scale
 * and fade variants use view animations with end listeners, and other names go to Animator2
 * subclasses. The end listeners are inner classes that read the shared fields when their animation
 * finishes, so they see whatever the latest start() call stored. The forward field carries state
 * between calls and reverses the direction of each flip and crossfade.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.lanrino.ioioscript.IOIOScript;

import java.util.Locale;

/**
 * Plays named view transitions and optionally calls a script function when they end.
 */
public final class ViewTransitionAnimator implements Animator2.AnimationCallback {
    /**
     * Receives the script callback text built by the end listeners.
     */
    public IOIOScript activity;
    /**
     * The view from the latest start(); the slide and scale end listeners hide this view when a to
     * variant ends.
     */
    public View target;
    /**
     * Script function called with the transition name when an animation ends; null means no call
     * is made.
     */
    public String callbackName = null;
    /**
     * Direction for the next flip or crossfade; each of those calls toggles it.
     */
    public boolean forward = true;
    public String animationName;

    public void start(Context context, View view, String animationName, String callbackName,
               int duration) {
        // The context must be an IOIOScript; otherwise the cast throws ClassCastException before
        // anything plays.
        this.activity = (IOIOScript) context;
        this.target = view;
        this.animationName = animationName;
        // Matching uses this lowercased copy, but callbacks receive animationName in its original
        // case.
        String name = animationName.toLowerCase();
        this.callbackName = callbackName;

        // flip needs a ViewGroup whose child 1 is the face now shown and child 0 the face to show
        // next; any other view fails the cast.
        if (name.equals("flip")) {
            ViewGroup group = (ViewGroup) view;
            View outgoing = group.getChildAt(1);
            View incoming = group.getChildAt(0);
            outgoing.setDrawingCacheEnabled(true);
            outgoing.buildDrawingCache();
            incoming.setDrawingCacheEnabled(true);
            incoming.buildDrawingCache();
            // Each half gets half the duration, e.g. 800 gives 400 ms per half, while a duration
            // of 0 or 1 halves to 0 and flipView then uses 400; forward turns 0 to 90 degrees,
            // backward 0 to -90, and passing true chains the second half.
            flipView(view, outgoing, forward ? 0 : -1, 0, forward ? 90 : -90, true,
                    duration / 2);
            // Flip and crossfade alternate their direction on each call
            this.forward = !this.forward;
        } else if (name.equals("crossfade")) {
            ViewGroup group = (ViewGroup) view;
            View v1 = group.getChildAt(0);
            View v2 = group.getChildAt(1);
            // Forward fades child 1 out and child 0 in, backward the reverse; each fade has its
            // own end listener, so with a callback name the script function runs twice, once per
            // child.
            if (this.forward) {
                fadeView(v2, duration, 1, 0);
                fadeView(v1, duration, 0, 1);
            } else {
                fadeView(v1, duration, 1, 0);
                fadeView(v2, duration, 0, 1);
            }
            this.forward = !this.forward;
        } else if (name.equals("slidefromright")) {
            // from variants make the view visible first, since an earlier to variant may have
            // hidden it; to variants are hidden by SlideEndListener when they end.
            view.setVisibility(View.VISIBLE);
            // Offsets are pixel deltas from the laid-out position: with a width of 300 the view
            // starts 300 px to the right and ends in place; a view not yet laid out measures 0 and
            // does not move.
            slideView(view, view.getWidth(), 0, 0, 0, duration);
        } else if (name.equals("slidetoright")) {
            slideView(view, 0, view.getWidth(), 0, 0, duration);
        } else if (name.equals("slidefromleft")) {
            view.setVisibility(View.VISIBLE);
            slideView(view, -view.getWidth(), 0, 0, 0, duration);
        } else if (name.equals("slidetoleft")) {
            slideView(view, 0, -view.getWidth(), 0, 0, duration);
        } else if (name.equals("slidefromtop")) {
            view.setVisibility(View.VISIBLE);
            slideView(view, 0, 0, -view.getHeight(), 0, duration);
        } else if (name.equals("slidetotop")) {
            slideView(view, 0, 0, 0, -view.getHeight(), duration);
        } else if (name.equals("slidefrombottom")) {
            view.setVisibility(View.VISIBLE);
            slideView(view, 0, 0, view.getHeight(), 0, duration);
        } else if (name.equals("slidetobottom")) {
            slideView(view, 0, 0, 0, view.getHeight(), duration);
        } else if (name.equals("scalefromright")) {
            // Scale pivots are absolute pixels: (width, 0) is the top right corner, so the view
            // grows horizontally out of its right edge; each variant changes only one axis.
            view.setVisibility(View.VISIBLE);
            scaleView(view, 0f, 1f, 1f, 1f, view.getWidth(), 0f, duration);
        } else if (name.equals("scaletoright")) {
            scaleView(view, 1f, 0f, 1f, 1f, view.getWidth(), 0f, duration);
        } else if (name.equals("scalefromleft")) {
            view.setVisibility(View.VISIBLE);
            scaleView(view, 0f, 1f, 1f, 1f, 0f, 0f, duration);
        } else if (name.equals("scaletoleft")) {
            scaleView(view, 1f, 0f, 1f, 1f, 0f, 0f, duration);
        } else if (name.equals("scalefromtop")) {
            view.setVisibility(View.VISIBLE);
            scaleView(view, 1f, 1f, 0f, 1f, 0f, 0f, duration);
        } else if (name.equals("scaletotop")) {
            scaleView(view, 1f, 1f, 1f, 0f, 0f, 0f, duration);
        } else if (name.equals("scalefrombottom")) {
            view.setVisibility(View.VISIBLE);
            scaleView(view, 1f, 1f, 0f, 1f, 0f, view.getHeight(), duration);
        } else if (name.equals("scaletobottom")) {
            scaleView(view, 1f, 1f, 1f, 0f, 0f, view.getHeight(), duration);
        } else if (name.equals("fadeout")) {
            // Fade-out ends with the view INVISIBLE and fade-in with it VISIBLE, as set by
            // FadeEndListener.
            fadeView(view, duration, 1f, 0f);
        } else if (name.equals("fadein")) {
            fadeView(view, duration, 0f, 1f);
        } else {
            // Made visible before the name is matched, so an unknown name also leaves the view
            // visible.
            view.setVisibility(View.VISIBLE);
            final Animator2 animator;
            String lower = name.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "flash":
                    animator = new AnimatorPreset(0);
                    break;
                case "rubberband":
                    animator = new AnimatorPreset(1);
                    break;
                case "shakehorizontal":
                    animator = new AnimatorPreset(2);
                    break;
                case "shakevertical":
                    animator = new AnimatorPreset(3);
                    break;
                case "swing":
                    animator = new AnimatorPreset(4);
                    break;
                case "tada":
                    animator = new AnimatorPreset(5);
                    break;
                case "newspaper":
                    animator = new AnimatorPreset(26, null);
                    break;
                case "jelly":
                    animator = new AnimatorPreset(25);
                    break;
                case "bounce":
                    animator = new AnimatorPreset(7);
                    break;
                case "bounceleft":
                    animator = new AnimatorPreset(8);
                    break;
                case "bouncetop":
                    animator = new AnimatorPreset(10);
                    break;
                case "bouncebottom":
                    animator = new AnimatorPreset(6);
                    break;
                case "bounceright":
                    animator = new AnimatorPreset(9);
                    break;
                case "fadein":
                    animator = new AnimatorPreset(11, null);
                    break;
                case "fadeout":
                    animator = new AnimatorPreset(12, null);
                    break;
                case "fall":
                    animator = new AnimatorPreset(13, null);
                    break;
                case "fallrotate":
                    animator = new AnimatorPreset(14, null);
                    break;
                case "flipfromverticalswing":
                    animator = new AnimatorPreset(22);
                    break;
                case "flipfromhorizontal":
                    animator = new AnimatorPreset(16, null);
                    break;
                case "flipfrombottom":
                    animator = new AnimatorPreset(15, null);
                    break;
                case "flipfromvertical":
                    animator = new AnimatorPreset(21, null);
                    break;
                case "flipfromhorizontalswing":
                    animator = new AnimatorPreset(17);
                    break;
                case "flipfromtop":
                    animator = new AnimatorPreset(20, null);
                    break;
                case "flipfromright":
                    animator = new AnimatorPreset(19, null);
                    break;
                case "flipfromleft":
                    animator = new AnimatorPreset(18, null);
                    break;
                case "fliptohorizontal":
                    animator = new AnimatorPreset(23, null);
                    break;
                case "fliptovertical":
                    animator = new AnimatorPreset(24, null);
                    break;
                case "slidefromleft":
                    animator = new AnimatorPreset(28, null);
                    break;
                case "slidefromtop":
                    animator = new SlideAnimator(0);
                    break;
                case "slidefromright":
                    animator = new AnimatorPreset(29, null);
                    break;
                case "slidefrombottom":
                    animator = new AnimatorPreset(27, null);
                    break;
                case "slidetoleft":
                    animator = new SlideAnimator(2);
                    break;
                case "slidetotop":
                    animator = new SlideAnimator(4);
                    break;
                case "slidetoright":
                    animator = new SlideAnimator(3);
                    break;
                case "slidetobottom":
                    animator = new SlideAnimator(1);
                    break;
                case "zoominbottom":
                    animator = new ZoomInBottomAnimator();
                    break;
                case "zoominright":
                    animator = new ZoomInRightAnimator();
                    break;
                case "zoomintop":
                    animator = new ZoomInTopAnimator();
                    break;
                case "zoominenter":
                    animator = new SlideAnimator(5);
                    break;
                case "zoominleft":
                    animator = new ZoomInLeftAnimator();
                    break;
                case "zoominexit":
                    animator = new SlideAnimator(6);
                    break;
                case "zoomoutbottom":
                    animator = new ZoomOutBottomAnimator();
                    break;
                case "zoomoutexit":
                    animator = new SlideAnimator(7);
                    break;
                case "zoomouttop":
                    animator = new ZoomOutTopAnimator();
                    break;
                case "zoomoutright":
                    animator = new ZoomOutRightAnimator();
                    break;
                case "zoomoutleft":
                    animator = new ZoomOutLeftAnimator();
                    break;
                default:
                    // An unknown name plays nothing.
                    return;
            }
            // A duration of 0 or less keeps the animator's own duration.
            if (duration > 0) {
                animator.duration = duration;
            }
            // The animator refers back to this object only when a script function was named.
            if (callbackName != null) {
                animator.callback = this;
            }
            // Reset any transform left over from a previous animation
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setRotation(0f);
            view.setRotationY(0f);
            view.setRotationX(0f);
            // The duration is copied onto animator.animation only after animate(view) has run, and
            // JellyListener is attached only when a callback was set above.
            animator.animate(view);
            animator.animation.setDuration(animator.duration);
            if (animator.callback != null) {
                animator.animation.addListener(new JellyListener(animator));
            }
            animator.animation.start();
        }
    }

    /**
     * Rotates the first half of a flip.
     *
     * @param view      the container holding both faces
     * @param face      the face that is turned away
     * @param direction 0 to turn forward, -1 to turn back
     * @param from      start degree of rotation
     * @param to        end degree of rotation
     * @param forward   whether the second half is started when this one ends
     * @param duration  duration in ms, 400 if not positive
     */
    public final void flipView(View view, View face, int direction, float from, float to,
                          boolean forward, int duration) {
        // Zero or negative durations fall back to 400 ms for this half; the pivot comes from the
        // face's current size, so an unmeasured face turns about its corner.
        if (duration <= 0) duration = 400;
        // Find the center of image
        final float centerX = face.getWidth() / 2.0f;
        final float centerY = face.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(
                from, to, centerX, centerY, 610.0f, true);
        // fillAfter holds the face at its end angle until FlipRunnable hides it.
        rotation.setDuration(duration);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // Only with forward does the end of this half start the second half; otherwise the flip
        // stops here with no callback.
        if (forward) {
            ViewGroup group = (ViewGroup) view;
            View outgoing = group.getChildAt(1);
            View incoming = group.getChildAt(0);
            rotation.setAnimationListener(new FlipStartListener(
                    group, outgoing, incoming, direction, duration));
        }

        face.startAnimation(rotation);
    }

    /**
     * Links the two halves: when the first rotation ends it posts FlipRunnable to the container,
     * so the second half starts on the UI thread after this callback returns.
     */
    public final class FlipStartListener implements Animation.AnimationListener {
        public final ViewGroup container;
        public View outgoing;
        public View incoming;
        public final int direction;
        public final int duration;

        public FlipStartListener(ViewGroup container, View outgoing, View incoming,
                                  int direction, int duration) {
            this.container = container;
            this.outgoing = outgoing;
            this.incoming = incoming;
            this.direction = direction;
            this.duration = duration;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.container.post(new FlipRunnable(container, outgoing, incoming, direction,
                    duration));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Second half of the flip: hides the outgoing face, shows the incoming one and turns it back
     * to 0 degrees around the container's center.
     */
    public final class FlipRunnable implements Runnable {
        public final ViewGroup container;
        public final View outgoing;
        public final View incoming;
        public final int direction;
        public final int duration;

        public FlipRunnable(ViewGroup container, View outgoing, View incoming,
                             int direction, int duration) {
            this.container = container;
            this.outgoing = outgoing;
            this.incoming = incoming;
            this.direction = direction;
            this.duration = duration;
        }

        @Override
        public void run() {
            this.outgoing.setVisibility(View.GONE);
            this.incoming.setVisibility(View.VISIBLE);
            final float centerX = this.container.getWidth() / 2.0f;
            final float centerY = this.container.getHeight() / 2.0f;
            Rotate3dAnimation rotation;
            // direction 0 starts at -90 and -1 starts at 90, so the turn keeps its sense: 0 to 90
            // then -90 to 0 forward, 0 to -90 then 90 to 0 backward.
            if (this.direction > -1) {
                rotation = new Rotate3dAnimation(
                        -90, 0, centerX, centerY, 610.0f, false);
            } else {
                rotation = new Rotate3dAnimation(
                        90, 0, centerX, centerY, 610.0f, false);
            }
            // Same half-duration as the first half, which accelerates; this half decelerates into
            // place.
            rotation.setDuration(this.duration);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new FlipEndListener(container,
                    outgoing, incoming));

            this.incoming.startAnimation(rotation);
        }
    }

    /**
     * Finishes the flip: bringChildToFront moves incoming to the end of the child list, so with
     * two children it becomes index 1 and is the outgoing face of the next flip.
     */
    public final class FlipEndListener implements Animation.AnimationListener {
        public final ViewGroup container;
        public View incoming;

        public FlipEndListener(ViewGroup container, View outgoing, View incoming) {
            this.container = container;
            this.incoming = incoming;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            container.bringChildToFront(incoming);
            // Example: callbackName done and animationName Flip give the script text
            // done(\"Flip\") with backslash-escaped quotes; the other end listeners build the same
            // text.
            if (callbackName != null) {
                String quote = "\\\"";
                String call = callbackName + "(" + quote + animationName + quote + ")";
                activity.evaluateDefault(call);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Defaults to 200 ms; since fillAfter is false the view returns to full size when the
     * animation ends, so ScaleEndListener hides the to variants to keep them out of sight.
     */
    public final void scaleView(View view, float fromScaleX, float toScaleX,
                           float fromScaleY, float toScaleY, float pivotX,
                           float pivotY, int duration) {
        if (duration <= 0) duration = 200;
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        ScaleAnimation scale = new ScaleAnimation(fromScaleX, toScaleX,
                fromScaleY, toScaleY,
                pivotX, pivotY);
        scale.setDuration(duration);
        scale.setFillAfter(false);
        scale.setAnimationListener(new ScaleEndListener());
        view.startAnimation(scale);
    }

    /**
     * Defaults to 300 ms; as with scaleView the view returns to its laid-out place afterwards, and
     * SlideEndListener hides the to variants.
     */
    public final void slideView(View view, float fromX, float toX, float fromY,
                           float toY, int duration) {
        if (duration <= 0) duration = 300;
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(duration);
        anim.setFillAfter(false);
        anim.setAnimationListener(new SlideEndListener());
        view.startAnimation(anim);
    }

    /**
     * Defaults to 300 ms; a falling alpha counts as hiding, e.g. 1 to 0 sets hide and ends
     * INVISIBLE while 0 to 1 ends VISIBLE, and because fillAfter is false the final visibility,
     * not the alpha, holds the result.
     */
    public final void fadeView(View view, int duration, float fromAlpha, float toAlpha) {
        if (duration <= 0) duration = 300;
        boolean hide = fromAlpha > toAlpha;
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(duration);
        anim.setFillAfter(false);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new FadeEndListener(view, hide));
        view.startAnimation(anim);
    }

    /**
     * Applies the visibility chosen by fadeView and makes the script callback; one instance serves
     * each faded view.
     */
    public final class FadeEndListener implements Animation.AnimationListener {
        public View view;
        public boolean hide;

        public FadeEndListener(View view, boolean hide) {
            this.view = view;
            this.hide = hide;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.view.setVisibility(this.hide ? View.INVISIBLE : View.VISIBLE);
            if (callbackName != null) {
                String quote = "\\\"";
                String call = callbackName + "(" + quote + animationName + quote + ")";
                activity.evaluateDefault(call);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Reads animationName and target when the slide ends, so a start() call made while a slide
     * runs changes which view is hidden and which name is reported.
     */
    public final class SlideEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            String name = animationName.toLowerCase();
            if (name.equals("slidetoleft") || name.equals("slidetoright") ||
                    name.equals("slidetotop") || name.equals("slidetobottom")) {
                target.setVisibility(View.INVISIBLE);
            }
            if (callbackName != null) {
                String quote = "\\\"";
                String call = callbackName + "(" + quote + animationName + quote + ")";
                activity.evaluateDefault(call);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Same rule as SlideEndListener for the four scaleto names; scalefrom names only trigger the
     * callback.
     */
    public final class ScaleEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            String name = animationName.toLowerCase();
            if (name.equals("scaletoleft") || name.equals("scaletoright") ||
                    name.equals("scaletotop") || name.equals("scaletobottom")) {
                target.setVisibility(View.INVISIBLE);
            }
            if (callbackName != null) {
                String quote = "\\\"";
                String call = callbackName + "(" + quote + animationName + quote + ")";
                activity.evaluateDefault(call);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
