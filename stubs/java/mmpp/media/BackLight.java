// Stand-in for the LG device API (mmpp.media.BackLight): prints the call and does nothing else.
package mmpp.media;

public class BackLight {
  public static void on(int duration) { System.out.println("BackLight.on(" + duration + ")"); }
  public static void off() { System.out.println("BackLight.off()"); }
}
