package L;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows /Images/Splash.png for 3 s or until a key, then the passcode box when Settings.passcode is not 0, else
 * the next screen. ML loads it by name and hands it its arguments through equals.
 */
class Splash extends Canvas implements CommandListener {
  /**
   * Set by the first equals call and null until then.
   */
  private ML owner = null;
  private Displayable nextScreen = null;
  private Image splashImage = null;
  private Timer timer = null;

  /**
   * The first call passes the MIDlet, the second the screen to show afterwards. Always false: it
   * is a setter, not a comparison.
   */
  public boolean equals(Object arg) {
    if (owner == null) {
      owner = (ML) arg;
      try {
        splashImage = Image.createImage("/Images/Splash.png");
      } catch (Exception e) {
      }
    } else if (nextScreen == null) {
      nextScreen = (Displayable) arg;
      // The timer starts only once the next screen is known, so askPin never shows a null screen.
      timer = new Timer();
      timer.schedule(new TimerTask() {
        public void run() {
          askPin();
        }
      }, 3000);
    }
    return false;
  }

  /**
   * Runs once, from the timer or a key, whichever comes first.
   */
  private synchronized void askPin() {
    // timer is null before the second equals call and after the first run, so an early key or a
    // second firing does nothing. synchronized keeps the timer thread and a key from both getting
    // past here.
    if (timer == null) {
      return;
    }
    timer.cancel();
    timer = null;
    if (Settings.passcode != 0) {
      // Nine digits always fit an int, so parseInt fails only on an empty box or a lone minus.
      TextBox box = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
      box.addCommand(new Command(ML.Text(5), Command.BACK, 1));
      box.addCommand(new Command(ML.Text(35), Command.OK, 1));
      box.setCommandListener(this);
      Display.getDisplay(owner).setCurrent(box);
    } else {
      Display.getDisplay(owner).setCurrent(nextScreen);
    }
  }

  public void commandAction(Command c, Displayable d) {
    // The box has only Exit and OK.
    if (c.getCommandType() != Command.OK) {  // Exit
      owner.exitRequested();
      return;
    }
    try {
      if (Integer.parseInt(((TextBox) d).getString()) == Settings.passcode) {
        Display.getDisplay(owner).setCurrent(nextScreen);
        return;
      }
    } catch (NumberFormatException e) {
      // An empty box is a wrong passcode too
    }
    // The alert returns to the passcode box.
    Display.getDisplay(owner).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
  }

  public void paint(Graphics g) {
    int w = getWidth(), h = getHeight();
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    if (splashImage != null) {
      g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public void keyPressed(int keyCode) {
    askPin();
  }
}
