// Stand-in for the Bluetooth client that the app ships under these names: it hands each call on to
// me.aflak.libraries:bluetooth.
package me.a.a;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

public class a_2 {
  private final Bluetooth bluetooth;

  public a_2(Context context) {
    bluetooth = new Bluetooth(context);
  }

  public void a(final me.a.a.a.c_2 callback) {
    bluetooth.setDiscoveryCallback(new DiscoveryCallback() {
      @Override public void onDiscoveryStarted() { callback.a(); }
      @Override public void onDiscoveryFinished() { callback.b(); }
      @Override public void onDeviceFound(BluetoothDevice device) { callback.a(device); }
      @Override public void onDevicePaired(BluetoothDevice device) { callback.b(device); }
      @Override public void onDeviceUnpaired(BluetoothDevice device) { callback.c(device); }
      @Override public void onError(int error) { callback.a(error); }
    });
  }

  public void a(final me.a.a.a.b_2 callback) {
    bluetooth.setDeviceCallback(new DeviceCallback() {
      @Override public void onDeviceConnected(BluetoothDevice device) { callback.a(device); }
      @Override public void onDeviceDisconnected(BluetoothDevice device, String message) { callback.a(device, message); }
      @Override public void onMessage(byte[] message) { callback.a(new String(message)); }
      @Override public void onError(int error) { callback.a(error); }
      @Override public void onConnectError(BluetoothDevice device, String message) { callback.b(device, message); }
    });
  }

  public void a(final me.a.a.a.a_2 callback) {
    bluetooth.setBluetoothCallback(new BluetoothCallback() {
      @Override public void onBluetoothTurningOn() { callback.a(); }
      @Override public void onBluetoothOn() { callback.d(); }
      @Override public void onBluetoothTurningOff() { callback.b(); }
      @Override public void onBluetoothOff() { callback.c(); }
      @Override public void onUserDeniedActivation() {}
    });
  }

  /** Starts the client. */
  public void a() {
    bluetooth.onStart();
  }

  /** Turns Bluetooth on. */
  public void b() {
    bluetooth.enable();
  }

  public boolean c() {
    return bluetooth.isEnabled();
  }

  public void d() {
    bluetooth.disconnect();
  }

  /** The paired devices. */
  public List<BluetoothDevice> e() {
    return bluetooth.getPairedDevices();
  }

  /** Starts scanning. */
  public void f() {
    bluetooth.startScanning();
  }

  public void a(BluetoothDevice device) {
    bluetooth.connectToDevice(device);
  }

  /** Connects to the device again. */
  public void b(BluetoothDevice device) {
    bluetooth.connectToDevice(device);
  }
}
