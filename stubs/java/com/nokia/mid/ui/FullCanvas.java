// Stand-in for the Nokia device API (com.nokia.mid.ui.FullCanvas): a Canvas that is full screen from its
// constructor, so its size is the whole screen there already and the soft keys reach keyPressed as -6/-7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() { setFullScreenMode(true); }
}
