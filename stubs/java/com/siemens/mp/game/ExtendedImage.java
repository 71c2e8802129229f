// Stand-in for the Siemens device API (com.siemens.mp.game.ExtendedImage): an image the program draws into
// and then blits to the screen. The blit draws on the emulator's display image, as the Canvas being
// painted would; it needs the emulator's classes (run it with --usesystemclassloader).
package com.siemens.mp.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {
  private final Image image;

  public ExtendedImage(Image image) { this.image = image; }

  public Image getImage() { return image; }

  public void blitToScreen(int x, int y) {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    // a Canvas smaller than the display (not full screen) is painted at the paintable area's corner
    if (!(current instanceof Canvas) || ((Canvas) current).getHeight() != display.getFullHeight()
        || ((Canvas) current).getWidth() != display.getFullWidth()) {
      Rectangle area = display.getDisplayPaintable();
      x += area.x;
      y += area.y;
    }
    display.getDisplayImage().getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
