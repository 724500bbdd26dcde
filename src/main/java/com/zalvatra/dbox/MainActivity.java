/*
 * Runs the app's single screen. It swaps four content pages into one container, driven by the
 * bottom buttons and by swipes. It scans for Bluetooth LE devices whose names contain "DBOX+ " or
 * "D-BOX+ " and connects to one over GATT. Comma-separated text messages from the device are
 * parsed into public fields and buttonData, which the current page object reads when told to
 * UpdateState. Commands go out through sendMessage, which writes the characteristic handed over by
 * setCharacteristic. When the remote_talkback preference is on, each resume sets up audio focus,
 * an A2DP proxy and a TalkbackThread, which "rtb" messages start and stop.
 */
package com.zalvatra.dbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GattClientActionListener, and is passed as that listener to each GattClientCallback
 * made in connectDevice; setConnected, setCharacteristic, readCharacteristic,
 * disconnectGattServer, restartScanning, log and logError are the listener methods.
 */
public class MainActivity extends Activity implements GattClientActionListener {

    /**
     * Request code for the location permission prompt; REQUEST_ENABLE_BT uses 1, so the two
     * prompts have different codes.
     */
    private static final int REQUEST_FINE_LOCATION = 2;

    /**
     * Set from Statics.isEmulator in onCreate; nearly every Bluetooth method returns at once when
     * it is true.
     */
    public boolean isSimulator;

    /**
     * Page index: 0 volume, 1 control room, 2 headphones, 3 more. Casts of currentActivity
     * throughout this class rely on it matching the page object's type.
     */
    public int contentViewIndex;
    /**
     * Gates sendMessage; setConnected sets it and disconnectGattServer clears it.
     */
    public boolean bluetoothConnected;
    /**
     * Set from "bta" messages and shown through SetAirplayImage.
     */
    public boolean btAudioConnected;
    public View mainView;
    /**
     * Matching scan results with no duplicates; emptied at the start of every scan and by
     * restartScanning.
     */
    public List<BluetoothDevice> devices;
    public Button btnControlroom, btnVolume, btnHeadphones, btnMore;
    /**
     * Set from the third field of "urd" messages and shown on the more page.
     */
    public boolean lineOutControlRoom;
    /**
     * Page object for the shown tab, replaced by a new instance on every tab click.
     */
    public ActivityEx currentActivity;
    /**
     * When non-null, a right swipe closes it, left swipes are ignored, and AddDevice reloads its
     * list instead of auto-connecting.
     */
    public BluetoothActivity bluetoothActivity;
    /**
     * Keeps startScanning from starting a second scan; stopScanning and onScanFailed clear it.
     */
    public boolean mScanning;
    public ButtonData buttonData;
    /**
     * Last orientation acted on, 0 or 180, so each reading switches the screen only once.
     */
    public int currentOrientation;
    private GattClientCallback gattClientCallback;

    private int REQUEST_ENABLE_BT = 1;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothGatt mGatt;
    public ViewGroup contentArea;
    /**
     * Self reference for anonymous listeners, where "this" would be the listener object.
     */
    private MainActivity mainActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private MediaPlayer mPlayer = null;
    /**
     * Last "vol" value truncated to an int; the knob shows currentVolume/maxVolume, for example
     * 21/42 = 0.5.
     */
    public int currentVolume = 0;
    /**
     * Device being connected or connected; while it is non-null AddDevice auto-connects nothing
     * else.
     */
    public BluetoothDevice device = null;
    /**
     * Also overwritten with the name of each scan result, and reset to empty on disconnect.
     */
    public String deviceName = "";
    /**
     * Set through setCharacteristic; sendMessage drops the connection when it is null, and the
     * delayed baseline read skips it.
     */
    public BluetoothGattCharacteristic characteristic = null;
    public float dimAmount = 0;
    public boolean refLevelMode = false;
    public boolean atRefLevel = false;
    /**
     * Divisor for every volume fraction. onCreate starts it at defaultVolume, and an "mxv" of 0
     * falls back to defaultVolume.
     */
    public float maxVolume = 0;
    public float minDimVolume = 2;
    public float defaultVolume = 42;
    public boolean ignoreDimValue = false;
    public boolean bluetoothTalking = false;
    public int firmwareVersion = 0;
    public boolean isDimOn = false;
    public boolean isPad = false;
    /**
     * Derived in RecalculateValues from maxVolume, dimAmount and minDimVolume.
     */
    public float maxDimVolume = 0;
    public float minDimVolumePercent = 0;
    /**
     * Set when the A2DP proxy finds a connected device named with "D-BOX+ ", cleared when the A2DP
     * service disconnects; UseRemoteTalkback and StopRemoteTalkback check it.
     */
    public boolean isRemoteTalkbackEnabled = false;
    /**
     * Read from the talkback_level preference in InitializeSettings and applied by
     * UpdateTalkbackLevelGain.
     */
    public float talkbackLevel = 0.5f;
    /**
     * When true, onCreate hands this activity to mocker before Bluetooth is set up.
     */
    public boolean isMocking = false;
    public ConnectionMock mocker = new ConnectionMock();
    public String versionNumber = "",lastRXText= "";
    public boolean setupMode=false;
    /**
     * Resource ids for drawables volume_00 through volume_31, filled in onCreate; getIdentifier
     * gives 0 for a name that has no resource.
     */
    public int[] ledRingImages = new int[32];

    /**
     * Keeps only named devices whose name contains "DBOX+ " or "D-BOX+ " with the trailing space;
     * "DBOX+ 12" passes, "DBOX+12" does not.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice newDevice = result.getDevice();
            deviceName = newDevice.getName();
            if (deviceName == null) { return; }
            if (!deviceName.contains("DBOX+ ") && !deviceName.contains("D-BOX+ "))
            { return; }
            AddDevice(newDevice);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            // Batched results go through the same name test as single ones.
            for (ScanResult scanresult : results)
            {
                BluetoothDevice newDevice = scanresult.getDevice();
                deviceName = newDevice.getName();
                if (deviceName == null) { continue; }
                if (!deviceName.contains("DBOX+ ") && !deviceName.contains("D-BOX+ "))
                { continue; }
                AddDevice(newDevice);
            }
        }

        @Override
        public void onScanFailed(int error){
            // the scan has stopped, so a later startScanning may start it again
            mScanning = false;
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contentViewIndex = 0;
        mainActivity = this;
        mainView = getWindow().getDecorView().findViewById(android.R.id.content);
        devices = new ArrayList<>();
        // Before this, maxVolume is 0, and the first volume fraction 0/0 would be NaN instead of
        // 0.
        maxVolume = defaultVolume;


        contentArea = findViewById(R.id.mainContent);

        // Each page view is inflated once, and the same instances are re-added on every tab
        // switch; only the page objects are recreated.
        final View volumeContent = LayoutInflater.from(this).inflate(R.layout.content_volume, null);
        final View headphonesContent = LayoutInflater.from(this).inflate(R.layout.content_headphones, null);
        final View controlroomContent = LayoutInflater.from(this).inflate(R.layout.content_controlroom, null);
        final View moreContent = LayoutInflater.from(this).inflate(R.layout.content_more, null);

        btnVolume = findViewById(R.id.btnVolume);
        btnControlroom = findViewById(R.id.btnControlroom);
        btnHeadphones = findViewById(R.id.btnHeadphones);
        btnMore = findViewById(R.id.btnMore);

        // Lit versions of the four button images, drawn by CreateOnImage; the d2 to m2 plain
        // versions mark the unselected buttons.
        Drawable d1 = new BitmapDrawable(getResources(), CreateOnImage(BitmapFactory.decodeResource(getResources(), R.drawable.bottom_button_01)));
        Drawable c1 = new BitmapDrawable(getResources(), CreateOnImage(BitmapFactory.decodeResource(getResources(), R.drawable.bottom_button_03)));
        Drawable h1 = new BitmapDrawable(getResources(), CreateOnImage(BitmapFactory.decodeResource(getResources(), R.drawable.bottom_button_02)));
        Drawable m1 = new BitmapDrawable(getResources(), CreateOnImage(BitmapFactory.decodeResource(getResources(), R.drawable.bottom_button_04)));
        final Drawable d2 = ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_button_01, null);
        final Drawable c2 = ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_button_03, null);
        final Drawable h2 = ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_button_02, null);
        final Drawable m2 = ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_button_04, null);
        buttonData = new ButtonData(this);
        // Clear out our backgrounds where they are set using the graphical editor
        volumeContent.setBackground(null);
        headphonesContent.setBackground(null);
        controlroomContent.setBackground(null);
        moreContent.setBackground(null);

        // A right swipe steps back one page and a left swipe steps forward. Swiping right on page
        // 0 or left on page 3 matches no case and does nothing.
        contentArea.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
            @Override
            public void onSwipeRight() {
                // used to work through the bluetooth content view
                if (bluetoothActivity != null) {
                    // While the Bluetooth list is open, a right swipe only closes it.
                    bluetoothActivity.close();
                    return;
                }
                switch (contentViewIndex) {
                    case 1:
                    {
                        btnVolume.performClick();
                        break;
                    }
                    case 2:
                    {
                        btnControlroom.performClick();
                        break;
                    }
                    case 3:{
                        btnHeadphones.performClick();
                        break;
                    }
                }
            }
            public void onSwipeLeft()
            {
                // used to work through the bluetooth content view
                if (bluetoothActivity != null) {
                    return;
                }
                switch (contentViewIndex) {
                    case 0: {
                        // If we are dragging the knob, dont screw it up with swipes.
                        if (!(((VolumeActivity) currentActivity).knob.BeingTouched())) {
                            btnControlroom.performClick();
                        }
                        break;
                    }
                    case 1: {
                        btnHeadphones.performClick();
                        break;
                    }
                    case 2: {
                        btnMore.performClick();
                        break;
                    }
                }
            }
        });


        // Every tab listener keeps this order: release held buttons on the old page, swap the
        // view, make the new page object, set the backgrounds, then InitializeActivity, which
        // needs the new object in place.
        btnVolume.setOnClickListener(new View.OnClickListener() {
                                         public void onClick(View v)
                                         {
                                             if (currentActivity != null)
                                                 currentActivity.UnholdButtons();
                                             contentArea.removeAllViews();
                                             contentArea.addView(volumeContent);
                                             currentActivity = new VolumeActivity();
                                             btnVolume.setBackground(d1);
                                             btnControlroom.setBackground(h2);
                                             btnHeadphones.setBackground(c2);
                                             btnMore.setBackground(m2);
                                             // After setup the knob is set from the stored volume,
                                             // for example 21/42 = 0.5; after a disconnect
                                             // currentVolume is 0, so it shows empty.
                                             InitializeActivity(0);
                                             ((VolumeActivity) currentActivity).UpdateVolumeState(currentVolume/maxVolume);
                                         }
                                     }
        );



        btnControlroom.setOnClickListener(new View.OnClickListener()
                                          {
                                              public void onClick(View v)
                                              {
                                                  if (currentActivity != null)
                                                      currentActivity.UnholdButtons();
                                                  contentArea.removeAllViews();
                                                  contentArea.addView(controlroomContent);
                                                  currentActivity = new ControlRoomActivity();
                                                  btnVolume.setBackground(d2);
                                                  btnControlroom.setBackground(h1);
                                                  btnHeadphones.setBackground(c2);
                                                  btnMore.setBackground(m2);
                                                  InitializeActivity(1);
                                              }
                                          }
        );

        btnHeadphones.setOnClickListener(new View.OnClickListener()
                                         {
                                             public void onClick(View v)
                                             {
                                                 if (currentActivity != null)
                                                     currentActivity.UnholdButtons();
                                                 contentArea.removeAllViews();
                                                 contentArea.addView(headphonesContent);
                                                 currentActivity = new HeadphonesActivity();
                                                 btnVolume.setBackground(d2);
                                                 btnControlroom.setBackground(h2);
                                                 btnHeadphones.setBackground(c1);
                                                 btnMore.setBackground(m2);
                                                 InitializeActivity(2);
                                             }
                                         }
        );

        btnMore.setOnClickListener(new View.OnClickListener()
                                   {
                                       public void onClick(View v)
                                       {
                                           if (currentActivity != null)
                                               currentActivity.UnholdButtons();
                                           contentArea.removeAllViews();
                                           contentArea.addView(moreContent);
                                           currentActivity = new MoreActivity();
                                           btnVolume.setBackground(d2);
                                           btnControlroom.setBackground(h2);
                                           btnHeadphones.setBackground(c2);
                                           btnMore.setBackground(m1);
                                           InitializeActivity(3);
                                       }
                                   }
        );

        versionNumber = "1.0.4";
        // Ascertain if we're working with the Android Emulator
        isSimulator = Statics.isEmulator();
        // Runs before the autoscan check below, because on first run it writes autoscan as "1".
        InitializeSettings();
        if(isMocking)
        {mocker.mock(this);}

        // On the emulator this returns early and mBluetoothAdapter stays null.
        initializeBluetooth();
        // Only with autoscan on is a scan started; hasPermissions may instead prompt for Bluetooth
        // or location and return.
        if (Statics.getPreferenceValueBoolean(this, "autoscan").equals("1"))
        {startScanning();}

        // "%02d" pads the index, so ids are looked up for volume_00 through volume_31.
        for(int i=0; i< 32; i++)
        { ledRingImages[i] = getResources().getIdentifier("drawable/volume_".concat(String.format("%02d",i)), null, getPackageName()); }

        // Make a click on the volume button to initialize our ui.
        btnVolume.performClick();
        // Set after the Volume click, because the listener calls currentActivity.UnholdButtons and
        // needs a page object.
        SetOrientationListener();
    }


    /**
     * Registered in SetupAudioEngine and unregistered in onDestroy; it only reads the A2DP
     * connection state.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            // ignore other outputs for now, we'll deal with those later
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
            {
                int connectionState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);

            }
        }
    };

    private BluetoothA2dp mA2dpService = null;
    private AudioManager mAudioManager;
    // We are going to use this for querying what is available as our talkback interface
    private BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected (int profile, BluetoothProfile proxy)
        {
            // Only A2DP proxies are kept; talkback is enabled only when A2DP audio is on and a
            // connected device has "D-BOX+ " in its name.
            if (profile == BluetoothProfile.A2DP)
            {
                mA2dpService = (BluetoothA2dp)proxy;

                if (mAudioManager.isBluetoothA2dpOn())
                {
                    List<BluetoothDevice> devices = mA2dpService.getConnectedDevices();
                    // No connected A2DP device leaves isRemoteTalkbackEnabled unchanged.
                    if (devices.size() == 0)
                        return;
                    for (BluetoothDevice dev: devices)
                    { if (dev.getName().contains("D-BOX+ "))
                    { isRemoteTalkbackEnabled = true; }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            if (profile == BluetoothProfile.A2DP)
            { isRemoteTalkbackEnabled = false; }
        }
    };

    /**
     * Closes the A2DP proxy, stops the recording thread, unregisters the receiver and disables the
     * orientation listener. The try block swallows the error thrown when the receiver was never
     * registered.
     */
    @Override
    protected void onDestroy()
    {
        if(mBluetoothAdapter != null)
        { mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService); }
        if(recordingThread != null)
        { recordingThread.killme(); }
        try{
            unregisterReceiver(mReceiver);
        }catch(Exception e){/**/}
        if (orientationListener != null)
        { orientationListener.disable(); }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Every resume sets the talkback audio up again when remote_talkback is on; DuckAudio and
        // SetupAudioEngine release what the last resume made.
        InitRemoteTalkbackAudio();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Recording stops whenever the activity leaves the foreground.
        if( recordingThread != null)
        { recordingThread.killme(); }
        super.onPause();
    }


    /**
     * Empty body, so everything passed to log and logError is discarded.
     */
    @Override
    public void log(String msg) {
    }

    @Override
    public void onBackPressed()
    {
        // Sends the task to the background instead of finishing, so the activity and its GATT
        // connection stay alive.
        moveTaskToBack(true);
    }


    // create a global error handler
    @SuppressLint("SetTextI18n")
    private void CreateGlobalErrorHandler()
    {
        // Installs a default handler with an empty body, so an uncaught exception on any thread
        // ends there with no further handling.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException (Thread paramThread, Throwable paramThrowable)
            {
            }
        });
    }


    // disabled in onDestroy, so a destroyed activity no longer receives sensor updates
    private OrientationEventListener orientationListener;

    /**
     * Watches the device sensor and flips the screen between portrait and reverse portrait when
     * the rotate preference is "1".
     */
    private void SetOrientationListener()
    {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Only exact readings of 0 and 180 degrees switch orientation, and
                // currentOrientation keeps each one from re-firing. Other angles leave it
                // unchanged.
                switch (orientation)
                {
                    case 180:
                    {
                        if (currentOrientation == 180)
                            return;
                        // currentOrientation is updated even when rotate is off, so turning rotate
                        // on later has no effect until the device reads 0 first.
                        currentOrientation = 180;
                        if (Statics.getPreferenceValueBoolean(mainActivity, "rotate").equals("1"))
                        {
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            // Buttons held on the page are released, because a press can be
                            // interrupted by the rotation.
                            currentActivity.UnholdButtons();
                        }
                        break;
                    }
                    case 0:
                    {
                        if (currentOrientation == 0)
                            return;
                        currentOrientation = 0;
                        if (Statics.getPreferenceValueBoolean(mainActivity, "rotate").equals("1"))
                        {
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            currentActivity.UnholdButtons();
                        }
                        break;
                    }
                }
            }
        };
        // Without an orientation sensor the listener stays disabled and currentOrientation stays
        // 0.
        if (orientationListener.canDetectOrientation())
        { orientationListener.enable(); }
    }

    // reset to the default portrait rotation
    public void setDefaultRotation()
    {
        // Resetting to 0 means the next exact 180 reading rotates the screen again.
        currentOrientation = 0;
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentActivity.UnholdButtons();
    }


    // Used to handle most of our ui related non-event interactions.
    private void InitializeActivity(int whichActivity)
    {
        // The index is set before the page calls, so page methods and the casts below see the new
        // page.
        this.contentViewIndex = whichActivity;
        // Init and then Initialize are both called on every switch, in that order, before
        // listeners and images are set.
        currentActivity.Init(this);

        currentActivity.Initialize(this);
        currentActivity.SetButtonListeners();
        currentActivity.SetBluetoothImage();
        currentActivity.SetAirplayImage();
        currentActivity.UpdateState();

        // Only the volume and control room pages have an extra image to set at switch time.
        if (this.contentViewIndex == 0)
            ((VolumeActivity)currentActivity).SetRefLevelImage();
        else if (this.contentViewIndex == 1)
            ((ControlRoomActivity)currentActivity).SetPadImage();

        Haptics();
    }

    private void InitializeSettings()
    {
        // When first_init reads "0", the defaults for every setting are written once; after that
        // first_init is "1" and this block is skipped.
        if (Statics.getPreferenceValueBoolean(this, "first_init").equals("0"))
        {
            Statics.writeToPreference(this, "rotate", "0");
            Statics.writeToPreference(this, "autoscan", "1");
            Statics.writeToPreference(this, "haptics", "0");
            Statics.writeToPreference(this, "first_init", "1");
            Statics.writeToPreference(this, "keep_open", "1");
            Statics.writeToPreference(this, "remote_talkback", "0");
            Statics.writeToPreference(this, "talkback_level", "0.5");
        }
        SetKeepOpen();
        // talkback_level is stored as text, "0.5" by default, and parsed to a float on every
        // start.
        talkbackLevel = Float.parseFloat(Statics.getPreferenceValue(this, "talkback_level"));
    }

    /**
     * Public so the window flag can be set again when keep_open changes; "1" keeps the screen on,
     * anything else clears the flag.
     */
    public void SetKeepOpen()
    {
        if (Statics.getPreferenceValueBoolean(this, "keep_open").equals("1"))
        { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        else
        { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    }

    public void Haptics()
    {
        // No haptic feedback on the emulator, even with the haptics preference on.
        if (Statics.getPreferenceValueBoolean(this, "haptics").equals("1") && !isSimulator)
        { mainView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }
    }

    @SuppressLint("SetTextI18n")
    public void RecalculateValues()
    {
        // With maxVolume 42 and dimAmount 20, maxDimVolume is 42 - 20 + 1 = 23, and minDimVolume 2
        // gives 2/42 ≈ 0.048.
        maxDimVolume = (maxVolume - dimAmount) + 1;
        minDimVolumePercent = minDimVolume/maxVolume;
    }

    // global function for drawing our button graphics and all of its states
    private Bitmap CreateOnImage(Bitmap pattern)
    {
        // The button_lit image is drawn at the origin over a copy of the pattern; the result keeps
        // the pattern's size and config, so anything beyond that size is clipped.
        Bitmap hilight = BitmapFactory.decodeResource(getResources(), R.drawable.button_lit);
        Bitmap bmResult = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), pattern.getConfig());
        Canvas canvas = new Canvas(bmResult);
        canvas.drawBitmap(pattern, 0f, 0f, null);
        canvas.drawBitmap(hilight, 0f, 0f, null);
        return bmResult;
    }

    // create the bluetooth instance.
    private void initializeBluetooth()
    {
        if (isSimulator)
        { return; }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; hasPermissions checks for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    // Verify that we have the required permissions
    private boolean hasPermissions() {
        // Asks for one missing thing per call and returns false after asking, so scanning must be
        // started again once the user answers. Bluetooth off gives an enable prompt; Bluetooth on
        // with no location permission gives the permission prompt.
        if (isSimulator)
        { return false; }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
        } else if (!hasLocationPermissions()) {
            requestLocationPermission();
        }
        else {
            return true;
        }
        return false;
    }

    // request that our bluetooth plugin be enabled for the scan
    private void requestBluetoothEnable() {
        if (isSimulator)
        { return; }

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The enable prompt is a separate activity; its answer arrives after this method has
        // returned.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }


    // check whether location permission has been granted
    private boolean hasLocationPermissions() {
        if (isSimulator)
        { return false; }

        // Only fine location is checked; it must be granted before startScanning scans.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    // prompt the user to grant location permission
    private void requestLocationPermission() {
        if (isSimulator)
        { return; }

        // Asynchronous; the answer comes after this returns, and hasPermissions has already
        // returned false.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);

    }

    // scan for devices
    public void startScanning() {
        // Device wont scan if not enabled...
        if (!hasPermissions() || mScanning || isSimulator)
        { return; }
        // A new scan starts from an empty list and drops any current connection;
        // disconnectGattServer resets all device state.
        devices.clear();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        disconnectGattServer();

        // adds a filter
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        // One empty filter matches every advertiser; names are tested in mLeScanCallback.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        // very low setting to also lower power useage
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        // set this to true so we can stop the scan later on
        mScanning = true;
        // mScanning is set before the scan starts, so a failure reported to onScanFailed can clear
        // it again.
        mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    // add a bluetooth device to our list
    public void AddDevice(BluetoothDevice device)
    {
        // BluetoothDevice equality compares addresses, so a device seen again is not added twice.
        if (!devices.contains(device))
        devices.add(device);

        // Auto-connect happens only when the Bluetooth list is closed, autoscan is "1" and no
        // device is set. With preferred "DBOX+ A", finding "DBOX+ B" connects nothing.
        if (bluetoothActivity == null)
        {
            boolean inAutoScan = Statics.getPreferenceValueBoolean(this, "autoscan").equals("1");
            if (this.device != null || !inAutoScan)
            { return; }
            // A null preferred name connects the first matching device; otherwise only an exact
            // name match is connected.
            String preferredName = Statics.getPreferenceValue(this, "preferred");
            if (preferredName != null)
            {
                if (device.getName().equals(preferredName))
                {connectDevice(device);}
            } else {
                connectDevice(device);
            }
        } else {
            // With the list open, each new result refreshes the list and nothing is connected
            // automatically.
            bluetoothActivity.ReloadData();
        }
    }

    // Stop scanning for devices
    public void stopScanning() {
        if (isSimulator)
        { return; }
        // The scanner is stopped only while it can be reached; mScanning is cleared in every case.
        if (mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null)
        { mBluetoothLeScanner.stopScan(mLeScanCallback); }
        mScanning = false;
        log("Stopped scanning.");
    }


    // connect to bluetooth device
    public void connectDevice(BluetoothDevice newDevice)
    {
        if (isSimulator)
        { return; }
        // device is set before connecting, so AddDevice stops auto-connecting others while this
        // connection is made.
        device = newDevice;
        deviceName  = device.getName();
        log("Connecting to "+newDevice.getAddress());
        gattClientCallback = new GattClientCallback(this);
        // autoConnect false makes one direct attempt; a new callback object is made for every
        // connection.
        mGatt = device.connectGatt(this, false, gattClientCallback);
    }

    // send message to device through bluetooth
    public void sendMessage(String message)
    {
        // Messages are dropped silently while not connected.
        if (!bluetoothConnected || isSimulator)
        { return; }
        // A connected state without a characteristic drops the connection.
        if (characteristic == null)
        {
            logError("Unable to find echo characteristic.");
            disconnectGattServer();
            return;
        }
        log("Sending message: " + message);

        byte[] messageBytes = StringUtils.bytesFromString(message);
        // An empty conversion result writes nothing.
        if (messageBytes.length == 0)
        {
            logError("Unable to convert message to bytes");
            return;
        }

        characteristic.setValue(messageBytes);
        // writeCharacteristic returns false in several cases, among them while another GATT
        // operation is still pending.
        boolean success = mGatt.writeCharacteristic(characteristic);
        if (success) {
            log("Wrote: " + StringUtils.byteArrayInHexFormat(messageBytes));
        } else {
            logError("Failed to write data");
        }
    }

    @Override
    public void logError(String msg) {
        log("Error: " + msg);
    }

    // set connected to bluetooth
    @Override
    public void setConnected(boolean connected) {
        // Runs for both connect and disconnect notices and reads device.getName, so device must
        // still be set. After a false value, sendMessage ignores the posted wake messages.
        if (isSimulator)
        { return; }
        deviceName  = device.getName();
        // Remembered so that autoscan reconnects to the device last connected.
        Statics.writeToPreference(this, "preferred", deviceName);
        // The device name is written to preferred even when connected is false.
        this.bluetoothConnected = connected;

        // we better wake him up: the UI thread runs each step 800 ms after the last instead of
        // sleeping between them
        Handler handler = new Handler(Looper.getMainLooper());
        // The wake message is sent twice, at once and at 800 ms; the baseline read follows at 1600
        // ms.
        Runnable wake = new Runnable() {
            public void run() {
                // tell the device we're here
                sendMessage("all,0");
            }
        };
        handler.post(wake);
        handler.postDelayed(wake, 800);
        handler.postDelayed(new Runnable() {
            public void run() {
                // now get our baseline, unless a disconnect in the meantime cleared the
                // characteristic
                if (characteristic != null)
                { mGatt.readCharacteristic(characteristic); }
            }
        }, 1600);

        // After connection, we dont need to keep scanning
        stopScanning();
        // Scanning stops on connection; the page, the Bluetooth list and the volume page's name
        // are refreshed.
        currentActivity.SetBluetoothImage();

        if (bluetoothActivity != null)
        { bluetoothActivity.SetBluetoothImage(); }

        if (contentViewIndex == 0)
        { ((VolumeActivity)currentActivity).SetDeviceName(); }
    }

    // Reset all of our values and disconnect our bluetooth device
    @SuppressLint("SetTextI18n")
    @Override
    public void disconnectGattServer()
    {
        // Resets device state, closes the GATT connection and refreshes the shown page. maxVolume,
        // dimAmount, minDimVolume and atRefLevel keep their last values.
        if (isSimulator)
        { return; }

        log("Closing Gatt connection");
        bluetoothConnected = false;

        bluetoothTalking = false;
        isDimOn = false;
        isPad = false;
        refLevelMode = false;
        ignoreDimValue = false;
        setupMode=false;
        currentVolume = 0;
        firmwareVersion = 0;
        lastRXText = "";

        // Free up all of our resources
        if (mGatt != null)
        {
            // disconnect and close are both called on the same object; mGatt keeps that reference
            // afterwards.
            mGatt.disconnect();
            mGatt.close();
        }
        characteristic = null;
        device = null;
        deviceName = "";

        // startScanning in onCreate calls this before btnVolume.performClick, so currentActivity
        // can still be null here.
        if (buttonData != null)
        { buttonData.clearButtonValues(); }

        if (currentActivity != null)
        {
            // The headphones page, index 2, has no page-specific reset.
            switch (this.contentViewIndex)
            {
                case 0: {
                    ((VolumeActivity)currentActivity).UpdateVolumeState(0.0f);
                    ((VolumeActivity)currentActivity).SetDeviceName();
                    ((VolumeActivity)currentActivity).SetDimButtonState();
                    ((VolumeActivity)currentActivity).SetRefLevelImage();
                    break;
                }
                case 1: {
                    ((ControlRoomActivity)currentActivity).SetPadImage();
                    break;
                }
                case 3: {
                    ((MoreActivity)currentActivity).ClearLineOut();
                    break;
                }
            }

            bluetoothConnected = false;
            // btAudioConnected is cleared only here, inside the page block.
            btAudioConnected = false;
            currentActivity.SetBluetoothImage();
            currentActivity.SetAirplayImage();
            currentActivity.UpdateState();
        }

        if (bluetoothActivity != null) {
            bluetoothActivity.SetBluetoothImage();
        }
    }

    // start reading data and set the data to its correct spot
    @Override
    public void readCharacteristic(final String message)
    {
        // Messages are a tag followed by comma-separated fields, for example "vol,21" or
        // "ubd,SMLD,1"; the tag picks the branch below.
        if (isSimulator)
        { return; }
        String[] parts = message.split(",");
        if (parts.length > 0)
        {
            // ubd,DIM,1
            if (parts.length > 2 && parts[1].equals("") && ! parts[2].equals(""))
            { parts[1] = parts[2]; }
            // Button updates decide for themselves below; every other tag forces a refresh.
            boolean updateUI = false;

            if (parts[0].equals("ubd"))
            {
                ButtonModel button = buttonData.getButtonByName(parts[1]);
                // Only the text "1" turns the button on; any other value turns it off.
                if (parts[2].equals("1"))
                { button.Value = true; }
                else
                { button.Value = false; }

                // The SMLD button also drives isDimOn.
                if (button.Name.equals("SMLD"))
                {isDimOn = button.Value;}

                // A button update redraws the page only once a "fin" message has set
                // bluetoothTalking; earlier ones only change buttonData.
                if (bluetoothTalking)
                {updateUI = true;}
            }

            // talkback state: STBE value, STBE remote, SA2P, SA2M
            else if (parts[0].equals("rtb"))
            {
                // Needs all five fields. "rtb,1,0,1,0" sets STBE on, remote off, which calls
                // StopRemoteTalkback, then SA2P on and SA2M off. Shorter messages are ignored.
                if (parts.length >= 5)
                {
                    if (parts[1].equals("1")) { buttonData.STBE.Value = true; }
                    else { buttonData.STBE.Value = false; }

                    if (parts[2].equals("1"))
                    {
                        buttonData.STBE.Remote = true;
                        StartRemoteTalkback();
                    }
                    else
                    {
                        buttonData.STBE.Remote = false;
                        StopRemoteTalkback();
                    }

                    if (parts[3].equals("1"))
                    { buttonData.SA2P.Value = true; }
                    else { buttonData.SA2P.Value = false; }

                    if (parts[4].equals("1"))
                    { buttonData.SA2M.Value = true; }
                    else { buttonData.SA2M.Value = false; }
                }
            }

            else if (parts[0].equals("vrl"))
            {
                // "vrl,1" marks the volume as at reference level; the volume page refreshes its
                // image.
                if (parts[1].equals("1"))
                { atRefLevel = true; }
                else
                {atRefLevel = false;}

                if (contentViewIndex == 0)
                {((VolumeActivity)currentActivity).SetRefLevelImage();}
            }
            // Whenever we get a volume change
            else if (parts[0].equals("vol"))
            {
                // "vol,21" with maxVolume 42 shows 0.5 on the knob and stores 21; "vol,21.7"
                // stores 21, because the cast truncates.
                float newVol = Float.parseFloat(parts[1]);
                float perc = (newVol/maxVolume);
                if (contentViewIndex == 0)
                { ((VolumeActivity)currentActivity).UpdateVolumeState(perc); }
                currentVolume = (int)newVol;
            }
            else if (parts[0].equals("ver"))
            {
                // The version also shows with the device name on the volume page.
                firmwareVersion = Integer.parseInt(parts[1]);
                if (contentViewIndex == 0)
                {((VolumeActivity)currentActivity).SetDeviceName();}
            }
            else if (parts[0].equals("fin"))
            {bluetoothTalking = true;}

            else if (parts[0].equals("mxv"))
            {
                // "mxv,0" falls back to 42, so later fractions do not divide by zero; the derived
                // dim values are then recalculated.
                maxVolume = Float.parseFloat(parts[1]);
                if (maxVolume == 0)
                {maxVolume = defaultVolume;}
                RecalculateValues();
            }
            // Minimum dim level allowed
            else if (parts[0].equals("mdv"))
            {
                // A new minimum changes minDimVolumePercent through RecalculateValues.
                minDimVolume = Float.parseFloat(parts[1]);
                RecalculateValues();
            }
            // Adding this to ensure that ref level works on our device
            else if (parts[0].equals("idv"))
            {
                // "idv,1" sets ignoreDimValue; any other value clears it.
                if (parts[1].equals("1"))
                {ignoreDimValue = true;}
                else
                {ignoreDimValue = false;}

            }
            else if (parts[0].equals("pad"))
            {
                // The pad state is drawn at once only on the control room page.
                if (parts[1].equals("1"))
                {isPad = true;}
                else
                {isPad = false;}
                if (contentViewIndex == 1)
                { ((ControlRoomActivity)currentActivity).SetPadImage(); }
            }
            else if (parts[0].equals("dim"))
            {
                // A new dim amount changes maxDimVolume through RecalculateValues.
                dimAmount = Float.parseFloat(parts[1]);
                RecalculateValues();

            }
            else if (parts[0].equals("ref"))
            {
                // Reference mode affects the more page's links and the volume page's image,
                // refreshed on whichever is shown.
                if (parts[1].equals("1"))
                { refLevelMode = true; }
                else
                { refLevelMode = false; }

                if (contentViewIndex == 3)
                {((MoreActivity)currentActivity).SetLinks();}

                if (contentViewIndex == 0)
                { ((VolumeActivity)currentActivity).SetRefLevelImage(); }
            }

            // We want to switch on and off the label for our spdif
            else if (parts[0].equals("urd"))
            {
                // Uses the third field, for example "urd,X,1", unlike most tags, which read the
                // second.
                lineOutControlRoom = parts[2].equals("1");
                if (contentViewIndex == 3)
                { ((MoreActivity)currentActivity).SetLineOut(lineOutControlRoom); }
            }

            else if (parts[0].equals("bta"))
            {
                // The airplay image is refreshed on whatever page is shown.
                btAudioConnected = parts[1].equals("1");
                currentActivity.SetAirplayImage();
            }

            else if (parts[0].equals("smv"))
            {
                // Entering setup mode clears the STBE remote flag without calling
                // StopRemoteTalkback.
                setupMode = parts[1].equals("1");
                if (setupMode)
                {buttonData.STBE.Remote = false;}
            }

            // Any message other than a button update refreshes the UI
            if (!parts[0].equals("ubd"))
            {updateUI = true;}
            // Applies the refresh decided above to the shown page.
            if (updateUI)
            {currentActivity.UpdateState();}

        }
    }

    /**
     * Stores the characteristic that sendMessage writes and the delayed baseline read in
     * setConnected reads.
     */
    @Override
    public void setCharacteristic(BluetoothGattCharacteristic characteristicSet)
    { characteristic = characteristicSet; }

    @Override
    public void restartScanning()
    {
        // Clears the list even with autoscan off; startScanning clears it again when it runs.
        devices.clear();
        if (Statics.getPreferenceValueBoolean(this, "autoscan").equals("1"))
        {startScanning();}
    }


// REMOTE TALKBACK FUNCTIONS //
    public boolean UseRemoteTalkback()
    {return (Statics.getPreferenceValueBoolean(this, "remote_talkback").equals("1") && isRemoteTalkbackEnabled);}


    /**
     * Called on every resume; with remote_talkback off nothing is set up and recordingThread stays
     * null.
     */
    public void InitRemoteTalkbackAudio()
    {
        if (Statics.getPreferenceValueBoolean(this, "remote_talkback").equals("1"))
        {SetupAudioEngine();}
    }


    /**
     * Made but not started by SetupAudioEngine, replaced by each StartRemoteTalkback, and stopped
     * by onPause and onDestroy.
     */
    private TalkbackThread recordingThread = null;
    /**
     * Shared by every TalkbackThread; UpdateTalkbackLevelGain sets volume through it.
     */
    private TalkbackObjects tbObjects = null;

    /**
     * Requests transient exclusive audio focus, which asks other apps to go silent while it is
     * held; the focus listeners ignore every change.
     */
    @SuppressLint("WrongConstant")
    private void DuckAudio()
    {
        // each resume with remote talkback ducks again; the last player is released first
        if (mPlayer != null)
        { mPlayer.release(); }
        // A fresh player is made on every call; only its audio attributes are set.
        mPlayer = new MediaPlayer();

        // lower audio dynamically
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // API 26 and later use an AudioFocusRequest with media attributes and accept delayed
            // focus.
            AudioAttributes attribs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest mAudioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(attribs)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                public void onAudioFocusChange(int focusChange) {
                                }
                            })
                            .build();
            mPlayer.setAudioAttributes(attribs);
            mAudioManager.requestAudioFocus(mAudioFocusRequest);
        }
        else
        {
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            // Before API 26, focus is requested with a listener for the system stream.
            mAudioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                                          public void onAudioFocusChange(int focusChange) {
                                          }
                                      },
                    AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

    @SuppressLint("InflateParams")
    public void SetupAudioEngine()
    {
        // The permission prompt is asynchronous; setup continues without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0); }
        // Set before DuckAudio and before the A2DP proxy arrives, because both use mAudioManager.
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        DuckAudio();

        // watch A2DP connections for a talkback device
        registerReceiver(mReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        // mBluetoothAdapter is null in the emulator, so with remote talkback enabled this throws
        // there. A proxy from an earlier resume is closed before a new one is asked for.
        if (mA2dpService != null)
        { mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService); }
        // The proxy arrives later in mA2dpListener, which sets isRemoteTalkbackEnabled.
        mBluetoothAdapter.getProfileProxy(this, mA2dpListener, BluetoothProfile.A2DP);

        // remote talk start
        tbObjects = new TalkbackObjects(this);
        // The thread is created but not started; a non-null recordingThread lets
        // StartRemoteTalkback run.
        recordingThread = new TalkbackThread(tbObjects);
    }

    /**
     * Runs on the UI thread and does nothing unless talkback is enabled and a thread exists.
     * Clearing isRecording stops the thread's loop, and the 250 ms sleep blocks the UI thread
     * meanwhile.
     */
    public void StopRemoteTalkback()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!isRemoteTalkbackEnabled || recordingThread == null)
                {return;}

                recordingThread.isRecording = false;
                try
                { Thread.sleep(250); }
                catch (Exception e)
                {/**/}
            }
        });
    }

    /**
     * A Java Thread can be started only once, so every start makes a new TalkbackThread on the
     * shared tbObjects.
     */
    public void StartRemoteTalkback()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // recordingThread is only set by SetupAudioEngine. An "rtb" start before remote
                // talkback is enabled in preferences finds it null and starts nothing.
                if (recordingThread == null || recordingThread.isRecording)
                    return;
                // The old thread is dropped here; it was already stopped, because isRecording was
                // false to reach this line.
                recordingThread = new TalkbackThread(tbObjects);
                recordingThread.start();
                // Sleeps 250 ms on the UI thread after starting.
                try { Thread.sleep(250); }
                catch (Exception e){/**/}
            }
        });
    }

    /**
     * Does nothing until SetupAudioEngine has made the talkback objects; callers set talkbackLevel
     * first, since that value is applied as it stands.
     */
    public void UpdateTalkbackLevelGain()
    {
        if(recordingThread == null || tbObjects == null)
            return;
        tbObjects.at.setVolume(talkbackLevel);
    }
}
