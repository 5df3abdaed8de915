package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Property;

public class AnimatorHelper
{
  /**
   * Creates an animator that allows an object to be animated along a path.
   *
   * @param <T> The type of the object that will be animated
   * @param target The object that will be animated
   * @param property The 2D-property to animate
   * @param path The path along which the animation will be defined
   * @return the animator
   */
  public static <T> ObjectAnimator createPathAnimator(T target,
                                               Property<T, PointF> property,
                                               Path path) {
    // The third argument is the TypeConverter; with null, each point on the path is set on the
    // property directly as a PointF.
    return ObjectAnimator.ofObject(target, property, null, path);
  }
}
