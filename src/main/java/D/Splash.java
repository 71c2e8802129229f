/*
 * Shows a centred image on a black screen for up to three seconds, then either asks for a numeric
 * passcode or moves on to the screen it was handed. ML sets it up through two equals calls: the
 * first passes the MIDlet and loads the image, the second passes the next screen and starts the
 * timer. The timer and a key press both lead to showPasscode, which cancels and clears the timer
 * so that only the first trigger goes on. A wrong or unparsable code shows an error alert over the
 * passcode box, and the other command exits the MIDlet.
 */
package D;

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

class Splash extends Canvas implements CommandListener
{
  private ML midlet;
  private Displayable nextScreen;
  private Image splashImage;
  private Timer timer;

  public Splash()
  {
    midlet = null;
    nextScreen = null;
    splashImage = null;
    timer = null;
  }

  /**
   * Always returns false, and calls after the second are ignored.
   */
  public boolean equals(final Object obj)
  {
    if (midlet == null) {
      midlet = (ML)obj;
      try {
        // If the image is missing, splashImage stays null and paint draws only the black
        // background.
        splashImage = Image.createImage("/Images/Splash.png");
      } catch (Exception e) {
      }
    } else if (nextScreen == null) {
      nextScreen = (Displayable)obj;
      startTimer();
    }
    return false;
  }

  private void startTimer()
  {
    // Any earlier timer is cancelled, so at most one task is pending.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    final TimerTask timerTask = new TimerTask() {
      public void run() {
        if (timer != null) {
          showPasscode();
        }
      }
    };
    repaint();
    timer.schedule(timerTask, 3000);
  }

  private synchronized void showPasscode()
  {
    // Whether reached by the timer or by a key press, this stops any pending timer task from
    // firing; only the first of them goes on.
    if (timer == null) {
      return;
    }
    timer.cancel();
    timer = null;
    // A non-zero Settings.passcode turns on the passcode prompt, and the entry must equal Settings.passcode exactly.
    if (Settings.passcode != 0) { // Protect App
      final TextBox passcodeBox = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
      Display.getDisplay(midlet).setCurrent(passcodeBox);
      passcodeBox.addCommand(new Command(ML.Text(5), Command.BACK, 1));
      passcodeBox.addCommand(new Command(ML.Text(35), Command.OK, 1));
      passcodeBox.setCommandListener(this);
    } else {
      Display.getDisplay(midlet).setCurrent(nextScreen);
    }
  }

  public void commandAction(final Command command, final Displayable displayable)
  {
    // Only the OK command checks the entry; the BACK command exits.
    if (command.getCommandType() == Command.OK) {
      try {
        // An empty entry makes parseInt throw and gets the same error alert as a wrong code.
        if (Integer.parseInt(((TextBox)displayable).getString()) == Settings.passcode) {
          Display.getDisplay(midlet).setCurrent(nextScreen);
        } else {
          Display.getDisplay(midlet).setCurrent(
            new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), displayable);
        }
      } catch (NumberFormatException e) {
        Display.getDisplay(midlet).setCurrent(
          new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), displayable);
      }
    } else {
      midlet.exitRequested();
    }
  }

  public void paint(Graphics g)
  {
    final int width = getWidth();
    final int height = getHeight();
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);
    if (splashImage != null) {
      g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  protected void keyPressed(final int keyCode)
  {
    showPasscode();
  }

}
