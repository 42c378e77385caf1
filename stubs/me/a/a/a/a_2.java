// Stand-in for the Bluetooth client that the app ships under these names: Bluetooth state callback.
package me.a.a.a;

public interface a_2 {
  /** Bluetooth is turning on. */
  void a();
  /** Bluetooth is turning off. */
  void b();
  /** Bluetooth is off. */
  void c();
  /** Bluetooth is on. */
  void d();
}
