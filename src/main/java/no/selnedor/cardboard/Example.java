/*
 * Runs the native game activity. Before handing over to NativeActivity.onCreate it maps two packed
 * assets into memory, reads pak file paths from the launch intent and picks a default controller.
 * Joystick records live in a TreeMap keyed by device id. setDefaultJoystick takes the lowest id,
 * and setActiveJoystick rebuilds the public axis and button arrays from that device. Lifecycle
 * callbacks start and stop FMOD audio and keep the screen awake while the activity is resumed, and
 * focus and visibility callbacks re-apply immersive full screen mode.
 */
package no.selnedor.cardboard;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.TreeMap;

import org.fmod.FMODAudioDevice;

public class Example extends NativeActivity {
    private final static String TAG = "Example";
    
    /**
     * Set from the MainPakFile intent extra in onCreate, with an empty string in place of null.
     */
    public String FullPakFilePath;
    /**
     * Set from the PatchPakFile extra, with the same empty-string fallback.
     */
    public String FullPakFilePath2;
    public String BenchmarkTargetPath;
    /**
     * Read-only mapping of the shaders.jet asset; stays null if opening or mapping fails.
     */
    public MappedByteBuffer shaderpak_mem = null;
    /**
     * Read-only mapping of androidpatch.jet, null on failure like shaderpak_mem.
     */
    public MappedByteBuffer androidpatch_mem = null;
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
    
    static {
        // Both libraries load once, when the class initializes, before any instance exists.
        System.loadLibrary("fmodex");
        System.loadLibrary("TaintedKeep");
    }
      
    /**
     *  Gamepad
     */
    // Controller axes of the active device
    public int [] gamepadAxisIndices = null;
    /**
     * Parallel to gamepadAxisIndices: slot i holds the range of the axis at the same index.
     */
    public float [] gamepadAxisMinVals = null;
    public float [] gamepadAxisMaxVals = null;
    // Connected controller buttons

    public int[] gamepadButtonIndices = null;

    /**
     * Rebuilds the three axis arrays with one slot per motion range, in the order the device
     * reports them. It returns text with one line per axis, e.g. a tab-indented "AXIS_X (-1.0,
     * 1.0)". With no ranges the arrays are empty and only a newline is returned. dev must be
     * non-null.
     */
    public String dumpJoystickInfo(InputDevice dev) {
        String infoString = "";
        List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
        boolean firstAxis = true;

        gamepadAxisIndices = new int[ranges.size()];
        gamepadAxisMinVals = new float[ranges.size()];
        gamepadAxisMaxVals = new float[ranges.size()];
        int arrayIndex = 0;

        for( InputDevice.MotionRange range : ranges) {
            // The header is added only before the first axis.
            if (firstAxis) infoString += "\tAxes:\n";
            infoString += "\t\t"+MotionEvent.axisToString(range.getAxis())+
                    " ("+range.getMin()+", "+range.getMax()+")\n";
            firstAxis = false;

            gamepadAxisIndices[arrayIndex] = range.getAxis();
            gamepadAxisMinVals[arrayIndex] = range.getMin();
            gamepadAxisMaxVals[arrayIndex] = range.getMax();
            arrayIndex++;
        }

        return infoString+"\n";
    }
        
    class Joystick {
        InputDevice device;
        boolean active;
    }
    
    /**
     * Candidate key codes, checked in this order; gamepadButtonIndices keeps the same order.
     */
    static int[] gamepadButtonMapping = {
    		KeyEvent.KEYCODE_BUTTON_1,
    		KeyEvent.KEYCODE_BUTTON_2,
    		KeyEvent.KEYCODE_BUTTON_3,
    		KeyEvent.KEYCODE_BUTTON_4,
    		KeyEvent.KEYCODE_BUTTON_5,
    		KeyEvent.KEYCODE_BUTTON_6,
    		KeyEvent.KEYCODE_BUTTON_7,
    		KeyEvent.KEYCODE_BUTTON_8,
    		KeyEvent.KEYCODE_BUTTON_9,
    		KeyEvent.KEYCODE_BUTTON_10,
    		KeyEvent.KEYCODE_BUTTON_11,
    		KeyEvent.KEYCODE_BUTTON_12,
    		KeyEvent.KEYCODE_BUTTON_13,
    		KeyEvent.KEYCODE_BUTTON_14,
    		KeyEvent.KEYCODE_BUTTON_15,
    		KeyEvent.KEYCODE_BUTTON_16,
    		KeyEvent.KEYCODE_BUTTON_A,
    		KeyEvent.KEYCODE_BUTTON_B,
    		KeyEvent.KEYCODE_BUTTON_C,
    		KeyEvent.KEYCODE_BUTTON_X,
    		KeyEvent.KEYCODE_BUTTON_Y,
    		KeyEvent.KEYCODE_BUTTON_Z,
    		KeyEvent.KEYCODE_BUTTON_L1,
    		KeyEvent.KEYCODE_BUTTON_L2,
    		KeyEvent.KEYCODE_BUTTON_R1,
    		KeyEvent.KEYCODE_BUTTON_R2,
    		KeyEvent.KEYCODE_BUTTON_START,
    		KeyEvent.KEYCODE_BUTTON_SELECT,
    		KeyEvent.KEYCODE_BUTTON_MODE,
    		KeyEvent.KEYCODE_DPAD_UP,
    		KeyEvent.KEYCODE_DPAD_DOWN,
    		KeyEvent.KEYCODE_DPAD_LEFT,
    		KeyEvent.KEYCODE_DPAD_RIGHT,
    		KeyEvent.KEYCODE_DPAD_CENTER
    };
    /**
     * Makes two passes over gamepadButtonMapping. The first counts the codes that the key map
     * reports, so the array is sized exactly. The second fills it and builds text such as "Has
     * Buttons: KEYCODE_BUTTON_A KEYCODE_BUTTON_B ". Both passes must use the same test, or the
     * fill would overrun or leave zeros. KeyCharacterMap.deviceHasKey asks about any attached
     * keyboard, not the active device alone. With no matches the result is "" and the array is
     * empty.
     */
    public String dumpGamepadButtons() {
    	String infoString = "";
		boolean buttonPrinted = false;

		int numButtons = 0;
		for(int i=0;i<gamepadButtonMapping.length;i++) {
			int buttonCode = gamepadButtonMapping[i];
			if(KeyCharacterMap.deviceHasKey(buttonCode)) {
				numButtons++;
			}
		}

        gamepadButtonIndices = new int[numButtons];
        int arrayIndex = 0;

		for(int i=0;i<gamepadButtonMapping.length;i++) {
			int buttonCode = gamepadButtonMapping[i];
			if(KeyCharacterMap.deviceHasKey(buttonCode)) {
				if(!buttonPrinted) {
					infoString += "Has Buttons: ";
				}
				infoString += KeyEvent.keyCodeToString(buttonCode)+" ";
				buttonPrinted = true;

                gamepadButtonIndices[arrayIndex++] = buttonCode;
			}
		}
		return infoString;
    }

    /**
     * Returns -1 when nothing is tracked. Otherwise it returns the device id of the lowest key,
     * e.g. tracked ids 7 and 12 give 7.
     */
    public int getDefaultJoystick() {    
        if (joysticks.size() == 0) {
            return -1;
        }
    	
        int defaultId = joysticks.firstKey();
        return joysticks.get(defaultId).device.getId();
    }
    
    /**
     * Stays -1 until setActiveJoystick runs.
     */
    public int currentJoystick = -1;
    /**
     * Replaced in onCreate by a value scaled to the screen width whenever xdpi is positive.
     */
    public float SizeOfVirtualSticks = 0.08f;
    /**
     * active must be the id of a connected device. The dump text is discarded; only the array side
     * effects matter.
     */
    public void setActiveJoystick(int active) {
        InputDevice dev = InputDevice.getDevice(active);
        dumpJoystickInfo(dev);
        dumpGamepadButtons();
        
        currentJoystick = active;
    }
    
    /**
     * Sorted by device id, so firstKey yields the lowest id for the default choice.
     */
    TreeMap<Integer, Joystick> joysticks = new TreeMap<Integer, Joystick>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void registerListener() {
		// A null handler makes the callbacks run on the looper of the calling thread, the same
		// thread onCreate uses to fill joysticks.
		InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
		im.registerInputDeviceListener(new InputManager.InputDeviceListener() {					

			@Override
			public void onInputDeviceChanged(int deviceId) {
				Log.d("Input", "InputDeviceChanged: "+deviceId);
			}

			@Override
			public void onInputDeviceRemoved(int deviceId) {
				Log.d("Input", "InputDeviceRemoved: "+deviceId);
				// After the last device is removed, getDefaultJoystick returns -1 and
				// currentJoystick keeps its old id.
				if (joysticks.containsKey(deviceId)) {
					joysticks.remove(deviceId);
					setDefaultJoystick();
				}
			}

			@Override
			public void onInputDeviceAdded(int deviceId) {
				
				// Only gamepads and joysticks are tracked; put replaces any entry already stored
				// under the same id.
				if (deviceIsType(deviceId, InputDevice.SOURCE_GAMEPAD) || deviceIsType(deviceId, InputDevice.SOURCE_JOYSTICK)) {
					Log.d("Input", "InputDeviceAdded: "+deviceId);
					Joystick j = new Joystick();
					j.active = false;
					j.device = InputDevice.getDevice(deviceId);
					joysticks.put(deviceId, j);
					setDefaultJoystick();					
				}
			}
		}, null);
	}	
	
	public void Immersify()	{
		// Below KitKat this does nothing, and the system bars stay as they are.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_VISIBLE 
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            );
		}
	}
	
	// Re-apply immersive mode when the window regains focus.
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) Immersify();
        }
	/**
	 * Masks off the class bits before testing, so a device matches only on the source's own
	 * identifying bits. For example, a keyboard (0x101) tested against SOURCE_GAMEPAD (0x401)
	 * gives 0x100 & 0x401 = 0, so it does not match.
	 */
	boolean deviceIsType(int deviceId, int type) {
		InputDevice dev = InputDevice.getDevice(deviceId);
        	int devSources = dev.getSources();
        	if ((devSources & ~InputDevice.SOURCE_CLASS_MASK & type) != 0) {
                    // This is a Joystick
                    return true;               
        	}
        	return false;
	}
	
	/**
	 * Adds each matching device not already tracked; existing entries and their state are kept.
	 */
	public void findJoysticks(int type) {
        	final int[] ids = InputDevice.getDeviceIds();

        	for (int i = 0; i < ids.length; i++) {
        		InputDevice dev = InputDevice.getDevice(ids[i]);
        		int devSources = dev.getSources();
        		if ((devSources & ~InputDevice.SOURCE_CLASS_MASK & type) != 0) {
        			// This is a Joystick
        			if (!joysticks.containsKey(ids[i])) {
        				Joystick j = new Joystick();
        				j.active = false;
        				j.device = dev;
                               	joysticks.put(ids[i], j);
        			}
        		}                
                }        	
	}
	
	// Use this to locate the first connected device matching the specified type.	
	public InputDevice findBySource(int type) {
           	final int[] ids = InputDevice.getDeviceIds();
                for (int i = 0; i < ids.length; i++) {
                    InputDevice dev = InputDevice.getDevice(ids[i]);
                    int devSources = dev.getSources();
                    if ((devSources & ~InputDevice.SOURCE_CLASS_MASK & type) != 0) {
                            // This is a Joystick
                        return dev;
                    }
                }
                // Uses the same masked test as deviceIsType; returns null when no device matches.
                return null;
        }
	/**
	 * Does nothing when no joystick is tracked.
	 */
	void setDefaultJoystick() {
        	int j = getDefaultJoystick();                	
	        if (j >= 0) {	        
        		setActiveJoystick(j);	        
	        }        
	}
        
        public void findJoysticks() {
            	// First find any joysticks
                // Check for Joysticks
                findJoysticks(InputDevice.SOURCE_JOYSTICK);
                // Check for Gamepads
                findJoysticks(InputDevice.SOURCE_GAMEPAD);
                
                // Joysticks are scanned before gamepads; a device matching both stays a single
                // entry because of the containsKey check.
                setDefaultJoystick();
        }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen stays awake only between onResume and onPause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFMODAudioDevice.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFMODAudioDevice.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFMODAudioDevice.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFMODAudioDevice.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        
            // Test what types of input are being reported.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // This covers phones, phablets, and other telephone enabled devices.
            Log.d("Mobile Test", "Running on phone");
        } else if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            // These branches only log; behaviour is the same on phones, tablets and TVs.
            Log.d("Tablet Test", "Running on devices that don't support telphony but have a touchscreen.");
        } else {
            // Devices that are TV are not required to have a touchscreen.
            Log.d("TV Test", "Running on a TV!");
        }     
        
      // Offset and length locate the asset inside the package file. try-with-resources closes the
      // descriptor, but a mapping stays valid after its channel closes. openFd fails for
      // compressed assets, and that failure is only logged.
      try (AssetFileDescriptor afd = getAssets().openFd("shaders.jet"))
      {
         FileInputStream fis = afd.createInputStream();
         FileChannel channel = fis.getChannel();
         long length = afd.getLength();
         long offset = afd.getStartOffset();         
         shaderpak_mem = channel.map(FileChannel.MapMode.READ_ONLY,offset,length);
      } catch (Exception e) {
        Log.d(TAG,e.getMessage());
      }
      // Same mapping steps as for shaders.jet, applied to the patch asset.
      try (AssetFileDescriptor afd = getAssets().openFd("androidpatch.jet"))
      {
         FileInputStream fis = afd.createInputStream();
         FileChannel channel = fis.getChannel();
         long length = afd.getLength();
         long offset = afd.getStartOffset();         
         androidpatch_mem = channel.map(FileChannel.MapMode.READ_ONLY,offset,length);
      } catch (Exception e) {
        Log.d(TAG,e.getMessage());
      }
	
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        Intent intent = getIntent();
        FullPakFilePath = intent.getStringExtra("MainPakFile");
        FullPakFilePath2 = intent.getStringExtra("PatchPakFile");

        if(FullPakFilePath == null) FullPakFilePath = "";
        if(FullPakFilePath2 == null) FullPakFilePath2 = "";
        
        // Root of external storage, set whether or not any benchmark runs.
        BenchmarkTargetPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        Log.v("NativeGamepad", "Calling subclass onCreate");
        
        boolean joystickAPI = false;
        {
            // Check it actually supports joystick API
            try
            {
                // getMethod throws rather than returning null when the method is absent, so
                // reaching the log line means joystick support was found.
                final Method keyCodeToString = KeyEvent.class.getMethod("keyCodeToString",int.class);
                if( keyCodeToString!=null )
                {
                    joystickAPI = true;
                } else joystickAPI = false;
                Log.d("Example", "****** Found API level 12 function! Joysticks supported");
            }
            catch(NoSuchMethodException ex)
            {
                Log.d("Example", "****** Did not find API level 12 function! Joysticks NOT supported!");
            }
        }

        if (joystickAPI)
        {
        	// First find any joysticks
            // Check for Joysticks
            findJoysticks(InputDevice.SOURCE_JOYSTICK);
            // Check for Gamepads
            findJoysticks(InputDevice.SOURCE_GAMEPAD);
            
            setDefaultJoystick();
            // Register ourselves as the listener for device changes
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      	        registerListener();
            }
        }

        // Allow the dead spots to increase based on the DPI of the screen to keep the radius of the Twinstick consistent on all
        // mobile devices.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Compute the DPI
        float xdpi = dm.xdpi;
        // The guard avoids dividing by zero when the display reports no density.
        if(xdpi > 0)
        {
            float width = dm.widthPixels;
            // Screen width in inches, e.g. 1080 px at an xdpi of 400 gives 2.7, so deadspot is
            // 0.28 / 2.7 ≈ 0.104. Narrower screens get larger values.
            float diameter = width / xdpi;
            float deadspot = 0.28f / diameter;
            SizeOfVirtualSticks = deadspot;
        }     
        
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
    	       (new View.OnSystemUiVisibilityChangeListener() {
    	       @Override
    	       public void onSystemUiVisibilityChange(int visibility) {
    	          // A cleared FULLSCREEN bit means the system bars came back, so immersive mode is
    	          // applied again.
    	          if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
    	          {
    	             Immersify();
    	          }
    	       }
    	    });
        
        // Called last so every field above is set before NativeActivity.onCreate starts the native
        // side.
        super.onCreate(savedInstance);
    }

    public void gotoHomePage()
    {          
        // Opens the page with ACTION_VIEW; startActivity throws ActivityNotFoundException if no
        // app can handle it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio-homepage.example") );
        startActivity(browserIntent);
    }

    public int getApiLevel() {
    	// Reports the API level of the running platform, not the one the app targets.
    	return Build.VERSION.SDK_INT;
    }


}
