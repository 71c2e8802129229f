// Stand-in for the Motorola device API (com.motorola.multimedia.Lighting): prints the call and does nothing else.
package com.motorola.multimedia;

public class Lighting {
  public static void backlightOn() { System.out.println("Lighting.backlightOn()"); }
  public static void backlightOff() { System.out.println("Lighting.backlightOff()"); }
}
