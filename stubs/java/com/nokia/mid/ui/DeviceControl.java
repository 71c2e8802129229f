// Stand-in for the Nokia device API (com.nokia.mid.ui.DeviceControl): prints the call and does nothing else.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) { System.out.println("DeviceControl.setLights(" + num + ", " + level + ")"); }
  public static void startVibra(int freq, long duration) { System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")"); }
}
