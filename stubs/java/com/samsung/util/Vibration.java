// Stand-in for the Samsung device API (com.samsung.util.Vibration): prints the call and does nothing else.
package com.samsung.util;

public class Vibration {
  public static void start(int duration, int strength) { System.out.println("Vibration.start(" + duration + ", " + strength + ")"); }
}
