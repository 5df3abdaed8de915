/*
 * Corner size that stays the same whatever the bounds: getCornerSize ignores its RectF and returns
 * the value set at construction, and equals and hashCode both use only that float.
 */
package unnamed;

import android.graphics.RectF;

import java.util.Arrays;

public final class AbsoluteCornerSize implements CornerSize
{
  public final float size;
  @Override
  public float getCornerSize(RectF bounds) {
    return this.size;
  }
  public AbsoluteCornerSize(float size) {
      this.size = size;
  }
  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof AbsoluteCornerSize && this.size == ((AbsoluteCornerSize)o).size;
  }
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{Float.valueOf(this.size)});
  }
}
