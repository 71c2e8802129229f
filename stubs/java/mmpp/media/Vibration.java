// Stand-in for the LG device API (mmpp.media.Vibration): prints the call and does nothing else.
package mmpp.media;

public class Vibration {
  public static void start(int strength, int duration) { System.out.println("Vibration.start(" + strength + ", " + duration + ")"); }
}
