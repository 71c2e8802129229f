// Stand-in for the Siemens device API (com.siemens.mp.game.Light): prints the call and does nothing else.
package com.siemens.mp.game;

public class Light {
  public static void setLightOn() { System.out.println("Light.setLightOn()"); }
  public static void setLightOff() { System.out.println("Light.setLightOff()"); }
}
