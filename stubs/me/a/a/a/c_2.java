// Stand-in for the Bluetooth client that the app ships under these names: discovery callback.
package me.a.a.a;

import android.bluetooth.BluetoothDevice;

public interface c_2 {
  /** Discovery started. */
  void a();
  /** Discovery finished. */
  void b();
  /** A device was found. */
  void a(BluetoothDevice device);
  /** A device was paired. */
  void b(BluetoothDevice device);
  /** A device was unpaired. */
  void c(BluetoothDevice device);
  void a(int error);
}
