// Stand-in for the Samsung device API (com.samsung.util.LCDLight): prints the call and does nothing else.
package com.samsung.util;

public class LCDLight {
  public static void on(int duration) { System.out.println("LCDLight.on(" + duration + ")"); }
  public static void off() { System.out.println("LCDLight.off()"); }
}
