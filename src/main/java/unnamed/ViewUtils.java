/*
 * Helpers for view layout: a right-to-left check, the summed elevation of a view's ancestors, and
 * a reflective call to View's computeFitSystemWindows, which is looked up once when the class
 * loads.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class ViewUtils {
   /**
    * Stays null when the lookup fails, in which case invokeComputeFitSystemWindows does nothing.
    */
   public static Method computeFitSystemWindowsMethod;

   static {
      try {
         computeFitSystemWindowsMethod = View.class.getDeclaredMethod("computeFitSystemWindows", Rect.class, Rect.class);
         if (!computeFitSystemWindowsMethod.isAccessible()) {
            // Access checks are turned off once here, so that later reflective invokes are not
            // refused.
            computeFitSystemWindowsMethod.setAccessible(true);
         }
      } catch (NoSuchMethodException e) {
         Log.d("ViewUtils", "Could not find method computeFitSystemWindows. Oh well.");
      }

   }

   public static boolean isRtl(View view) {
      // The animator map is read but its value is not used.
      WeakHashMap<View, ViewPropertyAnimatorCompat> animators = ViewPropertyCache.animators;
      boolean rtl;
      if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
         rtl = true;
      } else {
         rtl = false;
      }

      return rtl;
   }

   public static void invokeComputeFitSystemWindows(View view, Rect inoutInsets, Rect outLocalInsets) {
      if (computeFitSystemWindowsMethod != null) {
         try {
            computeFitSystemWindowsMethod.invoke(view, inoutInsets, outLocalInsets);
         } catch (Exception e) {
            // Any failure from the reflective call is only logged; the caller is not told.
            Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
         }
      }

   }

   // Sum of the elevations of the view's ancestors
   public static float getParentElevation(View view) {
      float elevation = 0.0F;
      // The walk stops at the first parent that is not a View, including null at the top; parents
      // with elevations 2 and 4 give 6.
      for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
         elevation += ((View) parent).getElevation();
      }
      return elevation;
   }
}
