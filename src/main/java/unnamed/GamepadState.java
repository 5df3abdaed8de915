package unnamed;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.List;

/** The last known state of a game controller: its buttons by key code and its axes in the device's order. */
public class GamepadState {
    public final InputDevice device;
    public final SparseIntArray buttons = new SparseIntArray();
    public final float[] axes;

    public GamepadState(InputDevice device) {
        this.device = device;
        axes = new float[device.getMotionRanges().size()];
    }

    /** Takes the axis values of a motion event. */
    public void update(MotionEvent event) {
        List<InputDevice.MotionRange> ranges = device.getMotionRanges();
        for (int n = 0; n < axes.length; n++) {
            axes[n] = event.getAxisValue(ranges.get(n).getAxis());
        }
    }
}
