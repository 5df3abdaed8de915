/*
 * Simulates a game controller for a script: connect registers a fake device with id ID through the
 * InputManager shadow, and key and stick build events carrying that id and a gamepad or joystick
 * source. act connects the pad, then sends key and motion events to the activity in order. Finally
 * it clicks the script's Read button so the script reports the input state it has gathered. Events
 * only match the device because they share the id 7.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import static org.robolectric.Shadows.shadowOf;

/** A game controller is connected; the player holds A, presses and lets go of L1 and pushes the stick right and up. */
public class GamepadHost implements ScriptHost.Action {
    /**
     * Every event from key and stick carries this device id, which ties it to the connected pad.
     */
    public static final int ID = 7;

    /** Connects a controller with the stick's X and Y axes and the right stick's Z and RZ. */
    public static InputDevice connect() {
        // Each of the four axes ranges from -1 to 1 on the joystick source.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(ID).setName("Test Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE))
                .addInputDevice(pad);
        return pad;
    }

    public static KeyEvent key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // The key event carries the pad's device id and the gamepad source, so the activity can
        // tell it apart from keyboard keys.
        return new KeyEvent(now, now, action, code, 0, 0, ID, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A joystick move with the given values of AXIS_X, AXIS_Y, AXIS_Z and AXIS_RZ. */
    public static MotionEvent stick(float x, float y, float z, float rz) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        long now = SystemClock.uptimeMillis();
        // One pointer with all four axis values, marked with the pad's id and the joystick source,
        // so the motion goes through the generic motion path.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, ID, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Override
    public void act(ScriptHost host) {
        connect();
        // A is pressed and never released, so it stays held; L1 is pressed and then released.
        host.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        host.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        host.activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));
        // Android counts Y as negative upward, so -0.5 pushes the stick up while 0.75 pushes it
        // right. The right stick's RZ is 0.25.
        host.activity.dispatchGenericMotionEvent(stick(0.75f, -0.5f, 0, 0.25f));
        host.click("Read");
    }
}
