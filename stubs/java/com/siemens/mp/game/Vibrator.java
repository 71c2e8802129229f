// Stand-in for the Siemens device API (com.siemens.mp.game.Vibrator): prints the call and does nothing else.
package com.siemens.mp.game;

public class Vibrator {
  public static void triggerVibrator(int duration) { System.out.println("Vibrator.triggerVibrator(" + duration + ")"); }
}
