package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Wraps a gesture detector for a view: touch events given to the implementation's detector come
 * back as scroll and fling calls on the listener.
 */
public class GestureHelper {

    /** A gesture detector implementation. */
    public interface Impl {
        boolean onTouchEvent(MotionEvent ev);
    }

    /** The implementation that holds the platform GestureDetector. */
    public static class DetectorImpl implements Impl {
        public final GestureDetector detector;

        public DetectorImpl(Context context, GestureDetector.OnGestureListener listener) {
            detector = new GestureDetector(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return detector.onTouchEvent(ev);
        }
    }

    public final Impl impl;

    public GestureHelper(Context context, GestureDetector.OnGestureListener listener) {
        impl = new DetectorImpl(context, listener);
    }
}
