/*
 * Drives the Example activity's controller tracking under Robolectric. Devices are registered with
 * the shadow input manager, either before the activity starts or afterwards followed by a listener
 * message sent through announce. The tests then read the activity's joystick map, its current
 * joystick, and the axis and button tables it built. Each pad from the gamepad helper has two
 * joystick axes with known ranges, so the expected tables can be written out exactly.
 */
package no.selnedor.cardboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    /**
     * Codes handed to announce as the message kind, named for the device events the tests report.
     */
    static final int ADDED = 1;
    static final int REMOVED = 2;

    /**
     * Shadow of the application's InputManager; the devices added or removed here are the ones the
     * activity finds when it looks at input devices.
     */
    final ShadowInputManager input =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));

    /**
     * Each pad's id and name differ by id. Its X axis spans -1 to 1 and its right trigger 0 to 1,
     * which become the min and max tables the first test expects.
     */
    static InputDevice gamepad(int id) {
        return InputDeviceBuilder.newBuilder().setId(id).setName("pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f)
                .build();
    }

    static InputDevice keyboard(int id) {
        return InputDeviceBuilder.newBuilder().setId(id).setName("keyboard " + id)
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
    }

    /** Tells the registered InputDeviceListeners, as the input service does. */
    static void announce(int what, int id) {
        // Calls the private dispatch method by reflection, so registered listeners hear of the
        // change without a real input service behind it.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, id));
        // Runs whatever the dispatch posted to the main looper, so the listeners have acted before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gamepadAtStartIsActiveWithItsTablesAndKeyboardIsNot() {
        // The keyboard is listed first and has the lower id, so the assertions below show that a
        // keyboard stays out of the joystick map even then.
        input.addInputDevice(keyboard(3));
        input.addInputDevice(gamepad(7));
        // deviceHasKey asks about any device, id -1.
        ReflectionHelpers.callInstanceMethod(input, "addDeviceKeys",
                ClassParameter.from(int.class, -1), ClassParameter.from(int[].class,
                        new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_2}));

        Example activity = Robolectric.buildActivity(Example.class).setup().get();

        assertEquals(Set.of(7), activity.joysticks.keySet());
        assertEquals(7, activity.currentJoystick);
        assertArrayEquals(new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_RTRIGGER}, activity.gamepadAxisIndices);
        assertArrayEquals(new float[] {-1f, 0f}, activity.gamepadAxisMinVals, 0f);
        assertArrayEquals(new float[] {1f, 1f}, activity.gamepadAxisMaxVals, 0f);
        // The expected button table lists the three registered keys in the reverse of the order
        // they were registered in.
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_UP},
                activity.gamepadButtonIndices);
        // findBySource gives the gamepad for its own source and null when no device has the source
        // asked for.
        assertEquals(7, activity.findBySource(InputDevice.SOURCE_GAMEPAD).getId());
        assertNull(activity.findBySource(InputDevice.SOURCE_TOUCHSCREEN));
    }

    @Test
    public void listenerTracksGamepadsAddedAndRemovedWhileRunning() {
        Example activity = Robolectric.buildActivity(Example.class).setup().get();
        // With no pad attached at start, both the default and the current joystick are -1.
        assertEquals(-1, activity.getDefaultJoystick());
        assertEquals(-1, activity.currentJoystick);

        input.addInputDevice(gamepad(9));
        announce(ADDED, 9);
        assertEquals(9, activity.currentJoystick);
        input.addInputDevice(gamepad(4));
        announce(ADDED, 4);
        input.addInputDevice(keyboard(2));
        announce(ADDED, 2);
        assertEquals(Set.of(4, 9), activity.joysticks.keySet());
        // The pad added last becomes current even though 9 already was, and the keyboard added
        // after it changes neither the map nor the choice.
        assertEquals(4, activity.currentJoystick);

        input.removeInputDevice(4);
        announce(REMOVED, 4);
        // Removing the current pad falls back to the pad that remains, 9.
        assertEquals(9, activity.currentJoystick);
    }
}
