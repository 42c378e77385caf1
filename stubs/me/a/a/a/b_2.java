// Stand-in for the Bluetooth client that the app ships under these names: device callback.
package me.a.a.a;

import android.bluetooth.BluetoothDevice;

public interface b_2 {
  /** Connected. */
  void a(BluetoothDevice device);
  /** Disconnected. */
  void a(BluetoothDevice device, String message);
  /** A message from the device, as text. */
  void a(String message);
  void a(int error);
  /** The connection failed. */
  void b(BluetoothDevice device, String message);
}
