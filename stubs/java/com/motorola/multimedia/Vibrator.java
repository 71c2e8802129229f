// Stand-in for the Motorola device API (com.motorola.multimedia.Vibrator): prints the call and does nothing else.
package com.motorola.multimedia;

public class Vibrator {
  public static void vibrateFor(int duration) { System.out.println("Vibrator.vibrateFor(" + duration + ")"); }
}
