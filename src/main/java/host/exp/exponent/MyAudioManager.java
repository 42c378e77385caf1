/*
 * React Native module that lets JavaScript drive Android audio routing, microphone recording, MP3
 * playback and classic Bluetooth pairing and connection to devices. init must run first, because
 * it obtains the AudioManager and registers the receivers; initNonBleModule must run before the
 * Bluetooth methods, because it creates the Bluetooth helper and its callbacks. Recording waits
 * until Bluetooth SCO audio is connected and playback waits until it is disconnected, with
 * mBluetoothScoReceiver updating scoState and starting whichever action is pending. Several
 * promises are stored in fields and settled later by these callbacks rather than by the method
 * that received them. Recordings return to JavaScript as single-line Base64 AMR text, and playback
 * takes Base64 MP3 data that is written to a cache file first.
 */
package host.exp.exponent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

class MyAudioManager extends ReactContextBaseJavaModule {

  // constant names are reported to JS by scoState()
  enum ScoState {
    /**
     * STARTING and STOPPING are set when a request goes to the AudioManager. STARTED and STOPPED
     * are set only by mBluetoothScoReceiver, once the system reports the change.
     */
    STARTED,
    STARTING,
    STOPPING,
    STOPPED,
    /**
     * Initial value before any SCO broadcast. Because it is neither STARTED nor STOPPED, a first
     * startRecording requests SCO and a first playRecording requests SCO shutdown before acting.
     */
    BBZ
  }

  // io files
  private boolean scoRecordWhenConnected;
  /**
   * Pending-action flags: playRecording sets this one, and startRecording sets
   * scoRecordWhenConnected; mBluetoothScoReceiver clears each after running play() or record().
   */
  private boolean scoPlayWhenDisconnected = false;
  /**
   * Read by scoState() for JS and checked before every SCO start or stop request, so repeated
   * requests in the same direction are skipped.
   */
  private ScoState scoState = ScoState.BBZ;
  private MediaRecorder recorder = null;
  private static String fileName = null; // for recoring
  private static String translationFileName = null; // for playback
  /**
   * Base64 MP3 text held from playRecording until play() runs, which may be later, inside the SCO
   * receiver.
   */
  private String playData;
  private static final String LOG_TAG = "AudioRecordTest";
  private MediaPlayer   player = null;
  private AudioManager audioManager = null;
  /**
   * Settled by record(), which may run from the SCO receiver; a new startRecording call replaces
   * it, even if the earlier one is still pending.
   */
  private Promise recordingPromise;
  private Promise playPromise;
  private Context context;

  // bt connection
  private Promise btConnection;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Set when populateDeviceList has to enable the radio, so onBluetoothOn starts one more scan and
   * then resets it.
   */
  private Boolean forceEnable = false;
  /**
   * Resolved only in onDiscoveryFinished, with the devices collected during that scan.
   */
  private Promise populateDeviceList;
  /**
   * Filled by onDeviceFound during a scan and searched first by connectBT.
   */
  private List<BluetoothDevice> btDevices = new ArrayList<>();
  private Bluetooth bluetooth;
  /**
   * Last device that connectToDevice accepted without throwing; reconnect reuses it and
   * connectedDevice reports its address.
   */
  private BluetoothDevice btDevice;

  // used to emit events to JS
  private ReactContext rContext;

  /**
   * Both paths point into the external cache directory; for a cache directory "/c", recordings go
   * to "/c/audiorecordtest.amr" and playback data to "/c/translation.mp3".
   */
  public MyAudioManager(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
    this.rContext = reactContext; // for js communication
    fileName = reactContext.getExternalCacheDir().getAbsolutePath();
    fileName += "/audiorecordtest.amr";
    translationFileName = reactContext.getExternalCacheDir().getAbsolutePath();
    translationFileName += "/translation.mp3";
  }

  @Override
  public String getName(){
    return "MyAudioManager";
  }

  /*
  1. Start listening to setting changes
  2. Create object with audiomanager
  3. Start listening to SCO state changes
  4. Activate speakerphone mode
   */
  @ReactMethod
  private void init (Promise promise) {
    // create a contentobserver for setting changes
    Handler mHandler = new Handler( Looper.getMainLooper() ) {
      // No messages are posted; the handler only makes the observer callbacks run on the main
      // looper.
      public void handleMessage( Message msg ) {}
    };
    // The true argument also covers descendant URIs, so a change to any system setting stops SCO.
    this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
        new ContentObserver( mHandler ) {
      public void onChange( boolean selfChange ) {
        stopSCO();
      }
      @Override public boolean deliverSelfNotifications() {
        return false;
    }});

    // Every SCO, speaker and playback-routing call dereferences audioManager, so they depend on
    // init having run first.
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // SCO state broadcasts drive scoState and the deferred record/play actions, and bond changes
    // are only logged.
    context.registerReceiver(mBluetoothScoReceiver, filter);
    context.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    // Starts in normal mode with audio on the loudspeaker.
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(true);
    promise.resolve("");
  }

  // works only on bluetooth
  @ReactMethod
  private void activateSCO(Promise promise) {
    // Resolves at once, before the link is up; the state only becomes STARTED when the receiver
    // sees the connected broadcast.
    if (scoState != ScoState.STARTING && scoState != ScoState.STARTED) {
      scoState = ScoState.STARTING;
      audioManager.startBluetoothSco();
      promise.resolve("");
      return;
    }
    promise.resolve("");
  }

  @ReactMethod
  private void deactivateSCO(Promise promise) {
    // Same pattern as activateSCO: the promise resolves immediately, and STOPPED arrives later
    // through the receiver.
    if (scoState != ScoState.STOPPING && scoState != ScoState.STOPPED) {
      scoState = ScoState.STOPPING;
      audioManager.stopBluetoothSco();
      promise.resolve("");
      return;
    }
    promise.resolve("");
  }

  @ReactMethod
  private void getPairedDevices(Promise promise) {
    // The paired devices are only written to the log; the promise resolves with an empty string,
    // not the list.
    if (bluetooth != null) {
      try {
        for (BluetoothDevice device: bluetooth.getPairedDevices()) {
          Log.v("NUNX", device.getAddress() + " " + device.getName());
        }
        promise.resolve("");
      } catch (Exception e) {
        try {
          // Any RuntimeException from reject is caught and logged, so it does not reach the
          // caller.
          promise.reject(LOG_TAG, "unpair error");
        } catch (RuntimeException ex) {
          Log.v("NUNX", "multiple invocations ex assign" + ex);
        }
      }
    }
  }

  @ReactMethod
  private void reconnect(Promise promise) {
    if (bluetooth != null) {
      try {
        // Reuses the device stored by connectBT. The promise resolves as soon as the call returns,
        // and the connection outcome is reported separately to deviceCallback.
        bluetooth.connectToDevice(btDevice);
        promise.resolve("");
      } catch (Exception e) {
        try {
          promise.reject(LOG_TAG, "unpair error");
        } catch (RuntimeException ex) {
          Log.v("NUNX", "multiple invocations ex reconnect" + ex);
        }
      }
    }
  }

  @ReactMethod
  private void connectedDevice(Promise promise) {
    if (btDevice != null) {
      // Reports the last device that was handed to connectToDevice, not whether the link is
      // currently up; an empty string means none has been.
      promise.resolve(btDevice.getAddress());
      return;
    }
    promise.resolve("");
  }

  // connect bt
  @ReactMethod
  private void connectBT(String address, Promise promise) {
    // Kept in a field because onDeviceConnected or onDevicePaired resolves it, and onConnectError
    // rejects it, after this method has returned.
    btConnection = promise;
    // Devices from the last discovery are searched first, then the paired devices. The first address
    // match wins.
    List<BluetoothDevice> combined = new ArrayList<>(btDevices);
    combined.addAll(bluetooth.getPairedDevices());
    for (BluetoothDevice btDevice: combined) {
      if (btDevice.getAddress().equals(address)) {
        Log.v("NUNX", "connectingbt: " + address);
        try {
          bluetooth.connectToDevice(btDevice);
          // Stored only when connectToDevice did not throw.
          this.btDevice = btDevice;
        } catch (Exception e) {
          Log.v("NUNX", "connecting in java failed: " + address);
          try {
            btConnection.reject(LOG_TAG, "createRfcommSocketToServiceRecord error");
          } catch (RuntimeException ex) {
            Log.v("NUNX", "multiple invocations ex connectBT1" + ex);
          }
        }
        // Stops at the first address match, whether or not the connection attempt threw.
        return;
      }
    }
    promise.reject(LOG_TAG, "No devices to connect to");
  }

  @ReactMethod
  private void disconnectBT(Promise promise) {
    if (bluetooth != null) {
      try {
        // Only a NullPointerException from the helper is turned into a rejection; other exceptions
        // propagate.
        bluetooth.disconnect();
        Log.v("NUNX", "disconnected from bt");
        promise.resolve("");
      } catch (NullPointerException e) {
        promise.reject(LOG_TAG, "disconnect bluetooth null");
      }
    } else {
      promise.reject(LOG_TAG, "disconnect bluetooth null");
    }
  }

  @ReactMethod
  private void stopDiscovery(Promise promise) {
    // bluetoothAdapter is assigned only in initNonBleModule.
    this.bluetoothAdapter.cancelDiscovery();
    promise.resolve("");
  }

  @ReactMethod
  private void isDiscovering(Promise promise) {
    // Reports false when no adapter was obtained, as well as when no scan is running.
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
      promise.resolve(true);
    } else {
      promise.resolve(false);
    }
  }

  /**
   * Promise-free form of activateSCO, used after playback ends or fails and when a recording must
   * wait for SCO.
   */
  private void startSCO() {
    if (scoState != ScoState.STARTING && scoState != ScoState.STARTED) {
      scoState = ScoState.STARTING;
      audioManager.startBluetoothSco();
    }
  }

  private void stopSCO() {
    // The stop request is sent every time; STOPPING is recorded, with a second request, only when
    // the state is not already STOPPING or STOPPED.
    audioManager.stopBluetoothSco();
    if (scoState != ScoState.STOPPING && scoState != ScoState.STOPPED) {
        scoState = ScoState.STOPPING;
        audioManager.stopBluetoothSco();
    }
  }

  @ReactMethod
  private void initNonBleModule(Promise promise) {
    // If the system returns no BluetoothManager, bluetoothAdapter keeps its previous value.
    final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    if (bluetoothManager != null) {
      bluetoothAdapter = bluetoothManager.getAdapter();
    }

      // configure bt callbacks
    bluetooth = new Bluetooth(context);
    // The three callback fields below receive the helper's events for scanning, device connections
    // and the radio's state.
    bluetooth.setDiscoveryCallback(discoveryCallback);
    bluetooth.setDeviceCallback(deviceCallback);
    bluetooth.setBluetoothCallback(bluetoothCallback);
    bluetooth.onStart();
      
    promise.resolve("");
  }

  @ReactMethod
  private void populateDeviceList(Promise promise) {
    // The stored promise is resolved by onDiscoveryFinished() with the list of matching devices.
    populateDeviceList = promise;
    // The promise is stored before this check, so a rejected call still replaces the promise from
    // an earlier scan.
    if (bluetooth == null) {
      promise.reject(LOG_TAG, "bluetooth null");
      return;
    }
    try {
      // Emptied before each scan, so the result lists only devices from this scan.
      btDevices.clear();
      if (bluetooth.isEnabled()) {
        bluetooth.startScanning();
      } else {
        // This flag makes onBluetoothOn() call bluetooth.startScanning() once more, then clear itself.
        forceEnable = true;
        // The scan started here may run before the radio is on, which is why onBluetoothOn repeats
        // it when forceEnable is set.
        bluetooth.enable();
        bluetooth.startScanning();
      }
    } catch (NullPointerException e) {
      Log.v(LOG_TAG, e.toString());
      promise.reject(LOG_TAG, "bluetooth null 2");
    }
  }

  @ReactMethod
  private void checkBle(Promise promise) {
    // Resolves a boolean saying whether the device supports Bluetooth Low Energy.
    promise.resolve(this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
  }

  @ReactMethod
  private void startSpeaker(Promise promise) {
    audioManager.setSpeakerphoneOn(true);
    promise.resolve("");
  }

  @ReactMethod
  private void stopSpeaker(Promise promise) {
    audioManager.setSpeakerphoneOn(false);
    promise.resolve("");
  }

  /**
   * Needs playData and playPromise from playRecording. It stops any earlier player, writes the
   * decoded bytes to the translation file and plays that file; playPromise settles when playback
   * finishes or fails. SCO is requested again on every path.
   */
  private void play() {
    if (player != null) {
        player.stop();
        player.release();
        player = null;
    }
    // get audio data
    byte[] mp3SoundByteArray = Base64.decode(playData, Base64.DEFAULT);
    // create a temp file that will hold byte array
    try {
        File tempMp3 = new File(translationFileName);
        // false means the file is truncated, so data from an earlier playback never remains at its
        // end.
        try (FileOutputStream fos = new FileOutputStream(tempMp3, false)) {
            fos.write(mp3SoundByteArray);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
        startSCO();
        playPromise.reject(LOG_TAG, "Exception in play()");
        return;
    }

    player = new MediaPlayer();
    try {
        player.setDataSource(translationFileName);
        // prepare() blocks the calling thread until the file is ready.
        player.prepare();
        player.start();
        // Resolving only on completion makes the JS promise wait for the whole clip.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer mediaPlayer) {
              startSCO();
              playPromise.resolve("");
          }
        });
    } catch (IOException e) {
        e.printStackTrace();
        startSCO();
        playPromise.reject(LOG_TAG, "prepare() failed");
    }
  }

  @ReactMethod
  private void playRecording(String data, Promise promise) {
    playData = data;
    playPromise = promise;

    Log.v("NUNX", "" + scoState);
    // Plays at once only when SCO is confirmed down; in any other state, including STOPPING and
    // BBZ, playback waits for the disconnected broadcast.
    if (scoState == ScoState.STOPPED) {
        play();
    } else {
        stopSCO();
        scoPlayWhenDisconnected = true;
    }
  }

  @ReactMethod
  private void scoState(Promise promise) {
    // Resolves with the enum constant's name, such as "STARTED".
    promise.resolve(scoState.toString());
  }

  @ReactMethod
  private void openBtSettings(Promise promise) {
    try {
        // With no current activity the call throws NullPointerException, which becomes the
        // rejection.
        getCurrentActivity().startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
        promise.resolve("");
    } catch (NullPointerException e) {
        promise.reject(LOG_TAG, e);
    }
  }

  @ReactMethod
  private void stopPlaying(Promise promise) {
    // Releases the player without calling stop() and restores SCO for recording.
    if (player != null) {
      player.release();
      player = null;
    }
    startSCO();
    promise.resolve("");
  }

  /**
   * Needs recordingPromise from startRecording. If a recorder already exists, it resolves without
   * starting another.
   */
  private void record() {
    if (recorder != null) {
      // Already recording.
      recordingPromise.resolve("");
      return;
    }
    recorder = new MediaRecorder();
    try {
        // Opening a PrintWriter creates or truncates the output file, so a failed or short
        // recording cannot leave earlier audio behind.
        new PrintWriter(fileName).close(); // empty the file
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    } catch (RuntimeException | FileNotFoundException e) {
        recordingPromise.reject(LOG_TAG, "Failed to set audioSource or empty file");
        recorder.release();
        recorder = null;
        return;
    }
    // Records 8000 Hz mono at 12200 bits per second. MediaRecorder requires the source, then the
    // output format, then the encoder, with prepare() after the output file is set.
    recorder.setAudioSamplingRate(8000);
    recorder.setAudioChannels(1);
    recorder.setAudioEncodingBitRate(12200);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    recorder.setOutputFile(fileName);

    try {
        recorder.prepare();
        recorder.start();
        recordingPromise.resolve("");
    } catch (IllegalStateException e) {
        e.printStackTrace();
        // SCO was started only to record, so it is requested to stop when recording cannot begin.
        stopSCO();
        recorder.release();
        recorder = null;
        recordingPromise.reject(LOG_TAG, "IllegalStateException in record()");
    } catch (IOException e) {
        e.printStackTrace();
        stopSCO();
        recorder.release();
        recorder = null;
        recordingPromise.reject(LOG_TAG, "IOException in record()");
    }
  }

  @ReactMethod
  private void startRecording(Promise promise) {
    recordingPromise = promise;
    // Records at once only when SCO is confirmed up; otherwise it requests SCO, and the receiver
    // calls record() on connection.
    if (scoState == ScoState.STARTED) {
        record();
    } else {
        startSCO();
        scoRecordWhenConnected = true;
    }
  }

  @ReactMethod
  private void forceStopRecording(Promise promise) {
    // Discards the recording: the recorder is released without stop() and the file is not read.
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    promise.resolve("");
  }

  @ReactMethod
  private void stopRecording(Promise promise) {
    // With no active recorder, or when stop() throws (for example, when nothing usable was
    // captured), the promise resolves with an empty string. Both catch blocks act alike, since
    // IllegalStateException is a RuntimeException.
    if (recorder == null) {
      promise.resolve("");
    } else {
      try {
        recorder.stop();
        recorder.release();
        recorder = null;
      } catch (IllegalStateException e) {
        e.printStackTrace();
        recorder.release();
        recorder = null;
        promise.resolve("");
        return;
      } catch (RuntimeException e) {
          e.printStackTrace();
          recorder.release();
          recorder = null;
          promise.resolve("");
          return;
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Reads the file in 1024-byte chunks; a 2500-byte file gives reads of 1024, 1024 and 452
      // bytes, then read returns -1 and the loop ends.
      try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileName))) {
        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = inputStream.read(data)) > 0) {
            output.write(data, 0, nRead);
        }
        // Base64.DEFAULT wraps its output with line breaks, which are stripped next so JS receives
        // one unbroken string.
        String recording = new String(Base64.encode(output.toByteArray(), Base64.DEFAULT));
        // strip newlines and carriage returns
        recording = recording.replace("\n", "").replace("\r", "");
        output.flush();
        promise.resolve(recording);
      } catch (IOException e) {
          e.printStackTrace();
          // Read failures also resolve with an empty string instead of rejecting.
          promise.resolve("");
      }
    }
  }

  // Force a crash
  @ReactMethod
  public void forceCrash(){
    // Throws on the calling thread with no handler here, so the exception escapes to React Native.
    throw new RuntimeException("This is a crash");
  }

  // on pair changes
  private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
          Log.v("NUNX", "paireddd");
        } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
          Log.v("NUNX", "unpaireddd");
        }
      }
    }
  };

  private DiscoveryCallback discoveryCallback = new DiscoveryCallback() {
    @Override
    public void onDiscoveryStarted() {
      Log.v("NUNX", "discovery started");
      // Paired devices are announced to JS when every scan starts, but they are not added to
      // btDevices.
      for (BluetoothDevice device: bluetooth.getPairedDevices()) {
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", device.getAddress());
      }
    }
    @Override
    public void onDiscoveryFinished() {
      Log.v("NUNX", "discovery finished");
      // Resolves with the List's text form, a bracketed, comma-separated list of each device's
      // toString.
      populateDeviceList.resolve(btDevices.toString());
    }
    @Override
    public void onDeviceFound(BluetoothDevice device) {
      // Only devices named exactly "V5" are kept and announced to JS. btDevices is emptied when a
      // scan starts, so it lists the devices of the last scan.
      if (device != null && device.getName() != null && device.getName().equals("V5")) {
        // Only devices whose name is exactly "V5" are kept and announced.
        btDevices.add(device);
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", device.getAddress());
        Log.v("NUNX", "found: " + device.getName());
      }
    }
    @Override
    public void onDevicePaired(BluetoothDevice device) {
      Log.v("NUNX", "paired: " + device);
      try {
        // A pairing during connectBT also counts as success for the stored connection promise.
        btConnection.resolve("");
      } catch (RuntimeException ex){
        Log.v("NUNX", "multiple invocations ex onDevicePaired" + ex);
      }
    }
    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
      Log.v("NUNX", "unpaired: " + device);
    }
    @Override
    public void onError(int error) {
      Log.v("NUNX", "error: " + error);
    }
  };

  private DeviceCallback deviceCallback = new DeviceCallback() {
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
      // resolve here so the promise completes once the connection is established
      try {
          // Reached after connectToDevice succeeds, so the connectBT promise completes only when
          // the link is up.
          btConnection.resolve("");
      } catch (RuntimeException ex){
          Log.v("NUNX", "multiple invocations ex onDeviceConnected" + ex);
      }
      Log.v("NUNX", "connected: " + device);
    }
    @Override
    public void onDeviceDisconnected(BluetoothDevice device, String message) {
      Log.v("NUNX", "device disconnected: " + device.getName());
    }
    @Override
    public void onMessage(byte[] message) {
      Log.v("NUNX", "message: " + new String(message));
    }
    @Override
    public void onError(int error) {
      Log.v("NUNX", "device error:" + error);
    }
    @Override
    public void onConnectError(BluetoothDevice device, String message) {
      Log.v("NUNX", "valioooo: " + device);
      try {
        // Connection failures reported asynchronously reject the same promise that connectBT
        // stored.
        btConnection.reject(LOG_TAG, "createRfcommSocketToServiceRecord error");
      } catch (RuntimeException ex){
        Log.v("NUNX", "multiple invocations ex onConnectError" + ex);
      }
      Log.v("NUNX", "connect errror" + message);
    }
  };

  private BluetoothCallback bluetoothCallback = new BluetoothCallback() {
    @Override
    public void onBluetoothTurningOn() {
      Log.v("NUNX", "bt turning on");
    }
    @Override
    public void onBluetoothTurningOff() {
      Log.v("NUNX", "bt turning off");
    }
    @Override
    public void onBluetoothOff() {
      Log.v("NUNX", "bt now off");
    }
    @Override
    public void onBluetoothOn() {
      Log.v("NUNX", "bt now on");
      // Reacts only when populateDeviceList enabled the radio itself, so a user turning Bluetooth
      // on does not start a scan.
      if (forceEnable) {
        forceEnable = false;
        bluetooth.startScanning();
      }
    }
    @Override
    public void onUserDeniedActivation() {
    }
  };

  private BroadcastReceiver mBluetoothScoReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent)    {
          // The default -1 matches neither branch below, and the connecting state is ignored, so
          // scoState stays STARTING until a final state arrives.
          int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
          // A recording deferred by startRecording begins here, once audio is routed over SCO.
          if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState)    {
            // Only change state after start
            scoState = ScoState.STARTED;
            Log.v("NUNX", "SCO connected");
            if (scoRecordWhenConnected) {
              // record() settles the recordingPromise that startRecording stored.
              record();
              scoRecordWhenConnected = false;
            }
          }
          // Playback deferred by playRecording starts only after SCO is down, so it goes to the
          // speaker.
          if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            // Only change state after stop
            scoState = ScoState.STOPPED;
            Log.v("NUNX", "SCO disconnected");
            if (scoPlayWhenDisconnected) {
              // play() settles the playPromise that playRecording stored, and it requests SCO
              // again once playback ends.
              play();
              scoPlayWhenDisconnected = false;
            }
          }
      }
  };
}
