/*
 * Drives MyAudioManager through the reflective calls that BridgeExample makes, on Robolectric
 * shadows of audio, Bluetooth, media recorder and media player, then checks promise outcomes,
 * emitted events and NUNX log lines. Before each test, setUp builds a fresh context and module
 * with Bluetooth enabled, one bonded device and RECORD_AUDIO granted. System broadcasts are faked
 * by send, which idles the main looper so receivers run before the next assertion. Bluetooth
 * connection results can settle after the call returns, so await polls and idles until they
 * appear. The Microphone shadow makes recorder failures happen the way the recording tests need.
 */
package host.exp.exponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAudioManagerTest.Microphone.class)
public class MyAudioManagerTest {
  private ReactApplicationContext context;
  private NativeModule module;
  private AudioManager audio;
  private BluetoothAdapter adapter;
  /**
   * Bonded in setUp, so it is part of the adapter's bonded set, but a scan finds it only when it
   * is passed to scan.
   */
  private BluetoothDevice paired;
  /**
   * Not bonded; the listing test expects it, named V5, to be listed while device X is left out.
   */
  private BluetoothDevice v5;

  @Before
  public void setUp() {
    // events is static and shared by every test, so clearing it here keeps earlier tests'
    // emissions out of the listing test's exact comparison.
    BridgeExample.events.clear();
    context = BridgeExample.context();
    module = new MyAudioManagerPackage().createNativeModules(context).get(0);
    audio = context.getSystemService(AudioManager.class);
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Tests start with Bluetooth on; populateDeviceListTurnsBluetoothOnThenScans switches it off
    // again to cover the enabling path.
    shadowOf(adapter).setEnabled(true);
    paired = device("00:11:22:33:44:01", "P");
    v5 = device("00:11:22:33:44:0A", "V5");
    // Only paired is bonded; v5 is known to the adapter through getRemoteDevice but not bonded.
    shadowOf(adapter).setBondedDevices(Set.of(paired));
    // The Microphone shadow reads this grant when setAudioSource runs, so
    // recordingStartsAfreshAfterAFailure can revoke it mid-test to force a start failure.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /**
   * The microphone as a phone has it: no audio source without RECORD_AUDIO, no output format before
   * an audio source, and stop() fails once it has stopped or when nothing was captured.
   */
  @Implements(MediaRecorder.class)
  public static class Microphone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void setAudioSource(int source) {
      // The permission is checked at call time rather than at construction, so denying it after
      // setUp still makes the next audio source fail.
      if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        throw new RuntimeException("setAudioSource failed.");
      }
      super.setAudioSource(source);
    }

    @Implementation
    @Override
    protected void setOutputFormat(int format) {
      if (getState() != STATE_INITIALIZED) {
        throw new IllegalStateException();
      }
      super.setOutputFormat(format);
    }

    @Implementation
    @Override
    protected void stop() {
      // Checked before super.stop(), so a second stop throws without touching the shadow's state.
      if (getState() != STATE_RECORDING) {
        throw new IllegalStateException();
      }
      super.stop();
      // This runs after super.stop(), so the state has already left STATE_RECORDING. The shadow
      // captures no audio, so a test writes bytes to recording() when it wants stop to succeed; an
      // untouched file has length 0 and stop throws.
      if (new File(getOutputPath()).length() == 0) {
        throw new RuntimeException("stop failed.");
      }
    }
  }

  /**
   * The file whose bytes stopRecording is expected to return as Base64; tests write their fake
   * audio here.
   */
  private File recording() {
    return new File(context.getExternalCacheDir(), "audiorecordtest.amr");
  }

  /** How many of this process's file descriptors are open on the file. */
  private static long openHandles(File file) throws IOException {
    // toRealPath resolves symlinks so the path compares equal to what readSymbolicLink returns for
    // a descriptor; it throws if the file does not exist.
    Path path = file.toPath().toRealPath();
    // /proc/self/fd is a Linux facility, so this count only works on a Linux host.
    try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
      return handles.filter(handle -> {
        try {
          return Files.readSymbolicLink(handle).equals(path);
        } catch (IOException e) {
          // A descriptor that closes during the listing, or is not a link, is skipped instead of
          // failing the whole count.
          return false;
        }
      }).count();
    }
  }

  private BluetoothDevice device(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    // The name is set on the shadow, since the module is expected to see names such as V5 and X
    // through the device.
    shadowOf(device).setName(name);
    return device;
  }

  /**
   * Returns once the main looper has idled; a null value means the promise has not settled yet.
   */
  private AtomicReference<String> call(String name, Object... args) throws Exception {
    return BridgeExample.call(module, name, args);
  }

  private void send(Intent intent) {
    // sendBroadcast only queues delivery; idling the main looper runs the registered receivers
    // before send returns.
    context.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void sco(int state) {
    // Stands in for the system's SCO state broadcast, which the recording and playback tests use
    // to release the module from waiting.
    send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
  }

  private void assertSco(String state) throws Exception {
    // scoState is expected to resolve at once with a state name, for example BBZ before any SCO
    // request.
    assertEquals("resolved " + state, call("scoState").get());
  }

  private List<String> logs() {
    // Only messages under tag NUNX are kept, in the order they were logged.
    return ShadowLog.getLogsForTag("NUNX").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  private long connections() {
    // Counts the connected: lines, so reconnectConnectsAgain can see a second connection after the
    // first.
    return logs().stream().filter(msg -> msg.startsWith("connected: ")).count();
  }

  /** Idles the main looper until the client's connecting thread has done its part. */
  private void await(BooleanSupplier done) throws Exception {
    // Runs at most 250 rounds of 20 ms, about 5 seconds, then returns without failing; the
    // caller's assertion reports the timeout.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private String connectBT(String address) throws Exception {
    AtomicReference<String> result = call("connectBT", address);
    // A null return means the promise did not settle within await's roughly 5 seconds.
    await(() -> result.get() != null);
    return result.get();
  }

  /** A scan that finds the devices, resolving populateDeviceList. */
  private String scan(BluetoothDevice... found) throws Exception {
    // The promise is taken before any broadcast and stays pending while the scan is played out; it
    // is read only after DISCOVERY_FINISHED has been delivered.
    AtomicReference<String> list = call("populateDeviceList");
    send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    for (BluetoothDevice device : found) {
      send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
    send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    return list.get();
  }

  @Test
  public void packageGivesTheModule() {
    List<NativeModule> modules = new MyAudioManagerPackage().createNativeModules(context);
    assertEquals(1, modules.size());
    assertEquals("MyAudioManager", modules.get(0).getName());
  }

  @Test
  public void initTurnsSpeakerOnInNormalMode() throws Exception {
    // Starting from MODE_IN_COMMUNICATION shows that init resets the mode to MODE_NORMAL; it
    // resolves with an empty string.
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    assertEquals("resolved ", call("init").get());
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void scoFollowsCallsAndBroadcasts() throws Exception {
    call("init");
    assertSco("BBZ");
    call("activateSCO");
    assertSco("STARTING");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertSco("STARTED");
    call("activateSCO");
    assertSco("STARTED");
    call("deactivateSCO");
    assertSco("STOPPING");
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    assertSco("STOPPED");
  }

  @Test
  public void recordingWaitsForScoAndResolvesBase64() throws Exception {
    call("init");
    AtomicReference<String> started = call("startRecording");
    // Null shows that startRecording waits until SCO connects.
    assertNull(started.get());
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("resolved ", started.get());
    // Bytes 0 to 99 are written as the recording and expected back as NO_WRAP Base64.
    byte[] sound = new byte[100];
    for (int i = 0; i < sound.length; i++) {
      sound[i] = (byte) i;
    }
    Files.write(recording().toPath(), sound);
    assertEquals("resolved " + Base64.encodeToString(sound, Base64.NO_WRAP), call("stopRecording").get());
    // No descriptor may stay open on the file after stopRecording returns.
    assertEquals(0, openHandles(recording()));
    // A second stop with nothing recording still resolves empty, and a new start then resolves at
    // once because SCO is still connected.
    assertEquals("resolved ", call("stopRecording").get());
    assertEquals("resolved ", call("startRecording").get());
  }

  @Test
  public void recordingStartsAfreshAfterAFailure() throws Exception {
    call("init");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("resolved ", call("startRecording").get());
    // Nothing was written, so the shadow's stop throws; the module is still expected to resolve
    // empty.
    assertEquals("resolved ", call("stopRecording").get());
    assertEquals("resolved ", call("startRecording").get());
    Files.write(recording().toPath(), new byte[] {1, 2, 3});
    // AQID is the Base64 of bytes 1, 2, 3.
    assertEquals("resolved AQID", call("stopRecording").get());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // Revoking RECORD_AUDIO makes setAudioSource throw, giving this rejection; the lines after it
    // show that the next start succeeds once the grant returns.
    assertEquals("rejected Failed to set audioSource or empty file", call("startRecording").get());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("resolved ", call("startRecording").get());
    Files.write(recording().toPath(), new byte[] {1, 2, 3});
    assertEquals("resolved AQID", call("stopRecording").get());
  }

  @Test
  public void forceStopRecordingDropsTheRecording() throws Exception {
    call("init");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    call("startRecording");
    Files.write(recording().toPath(), new byte[] {1, 2, 3});
    // The module is expected to drop the three written bytes: the next stopRecording resolves
    // empty rather than AQID.
    assertEquals("resolved ", call("forceStopRecording").get());
    assertEquals("resolved ", call("stopRecording").get());
  }

  @Test
  public void playbackWaitsForScoToStopThenStartsItAgain() throws Exception {
    // MediaInfo(500, 0) gives every source 500 ms of playback and no preparation delay, so idling
    // for 1 s lets playback finish.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    call("init");
    call("activateSCO");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    byte[] sound = {1, 2, 3, 4};
    AtomicReference<String> played = call("playRecording", Base64.encodeToString(sound, Base64.DEFAULT));
    // SCO was STARTED; playRecording is expected to stop it first.
    assertSco("STOPPING");
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    // Only after the DISCONNECTED broadcast are the decoded bytes expected in translation.mp3, and
    // the promise stays pending until playback ends.
    assertArrayEquals(sound, Files.readAllBytes(new File(context.getExternalCacheDir(), "translation.mp3").toPath()));
    assertNull(played.get());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("resolved ", played.get());
    // After playback the module is expected to start SCO again.
    assertSco("STARTING");

    // Second round: with SCO already stopped, playback is expected to go ahead without waiting for
    // a SCO broadcast.
    call("deactivateSCO");
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    played = call("playRecording", Base64.encodeToString(sound, Base64.DEFAULT));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("resolved ", played.get());
  }

  @Test
  public void stopPlayingStartsSco() throws Exception {
    call("init");
    // With nothing playing, stopPlaying still resolves and starts SCO.
    assertEquals("resolved ", call("stopPlaying").get());
    assertSco("STARTING");
  }

  @Test
  public void speakerSwitches() throws Exception {
    call("init");
    call("stopSpeaker");
    assertFalse(audio.isSpeakerphoneOn());
    call("startSpeaker");
    assertTrue(audio.isSpeakerphoneOn());
  }

  @Test
  public void settingsChangeStopsSco() throws Exception {
    call("init");
    call("activateSCO");
    // A change notification on the system settings URI is expected to move SCO from STARTING to
    // STOPPING.
    context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertSco("STOPPING");
  }

  @Test
  public void checkBleTellsTheFeature() throws Exception {
    // Robolectric reports no BLE feature until the shadow package manager sets it.
    assertEquals("resolved false", call("checkBle").get());
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    assertEquals("resolved true", call("checkBle").get());
  }

  @Test
  public void openBtSettingsNeedsAnActivity() throws Exception {
    // Without a resumed host activity there is nothing to start the settings screen from, so the
    // call is rejected.
    assertTrue(call("openBtSettings").get().startsWith("rejected"));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    assertEquals("resolved ", call("openBtSettings").get());
    // The settings intent is expected to be started from the resumed activity.
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void bluetoothCallsBeforeInitNonBleModule() throws Exception {
    // Before initNonBleModule, Bluetooth calls reject with these messages, and isDiscovering
    // resolves false instead of rejecting.
    assertEquals("rejected bluetooth null", call("populateDeviceList").get());
    assertEquals("rejected disconnect bluetooth null", call("disconnectBT").get());
    assertEquals("resolved false", call("isDiscovering").get());
  }

  @Test
  public void populateDeviceListListsTheV5DevicesOfTheLastScan() throws Exception {
    call("initNonBleModule");
    // Trace: the bonded device is reported first, then v5. X is found but neither reported nor
    // listed, and a second scan of v5 lists it once, so each result covers only the latest scan.
    String list = scan(v5, device("00:11:22:33:44:0B", "X"));
    assertEquals(List.of("onDeviceFound " + paired.getAddress(), "onDeviceFound " + v5.getAddress()), BridgeExample.events);
    assertEquals("resolved [" + v5 + "]", list);
    assertEquals("resolved [" + v5 + "]", scan(v5));
    // The faked broadcasts leave the shadow adapter discovering until stopDiscovery cancels the
    // scan.
    assertEquals("resolved true", call("isDiscovering").get());
    assertEquals("resolved ", call("stopDiscovery").get());
    assertEquals("resolved false", call("isDiscovering").get());
  }

  @Test
  public void populateDeviceListTurnsBluetoothOnThenScans() throws Exception {
    shadowOf(adapter).setEnabled(false);
    call("initNonBleModule");
    call("populateDeviceList");
    assertTrue(adapter.isEnabled());
    // Cancelling clears any scan the enable path began, so the check below shows that the STATE_ON
    // broadcast starts discovery.
    adapter.cancelDiscovery();
    send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    assertTrue(adapter.isDiscovering());
  }

  @Test
  public void connectBTConnectsFoundAndPairedDevices() throws Exception {
    call("initNonBleModule");
    // connectedDevice is empty before any connection, and an address that no scan found and no
    // bond holds is rejected.
    assertEquals("resolved ", call("connectedDevice").get());
    assertEquals("rejected No devices to connect to", call("connectBT", "00:11:22:33:44:FF").get());
    scan(v5);
    assertEquals("resolved ", connectBT(v5.getAddress()));
    assertEquals("resolved " + v5.getAddress(), call("connectedDevice").get());
    call("disconnectBT");
    // Reset between connections so the shadow's static state from the v5 connection does not
    // affect the paired one.
    ShadowBluetoothDevice.reset();
    assertEquals("resolved ", connectBT(paired.getAddress()));
    assertEquals("resolved " + paired.getAddress(), call("connectedDevice").get());
  }

  @Test
  public void reconnectConnectsAgain() throws Exception {
    call("initNonBleModule");
    connectBT(paired.getAddress());
    assertEquals("resolved ", call("disconnectBT").get());
    ShadowBluetoothDevice.reset();
    // reconnect resolves at once; the second connection is awaited through the log count.
    assertEquals("resolved ", call("reconnect").get());
    await(() -> connections() == 2);
    assertEquals(2, connections());
  }

  @Test
  public void getPairedDevicesLogsThem() throws Exception {
    call("initNonBleModule");
    assertEquals("resolved ", call("getPairedDevices").get());
    assertTrue(logs().contains(paired.getAddress() + " P"));
  }

  @Test
  public void bondChangesAreLogged() throws Exception {
    call("init");
    send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
    assertEquals(List.of("paireddd", "unpaireddd"), logs());
  }

  @Test
  public void forceCrashThrows() {
    // Reflection wraps the thrown exception in InvocationTargetException, so the message is read
    // from its cause.
    InvocationTargetException crash = assertThrows(InvocationTargetException.class, () -> call("forceCrash"));
    assertEquals("This is a crash", crash.getCause().getMessage());
  }
}
