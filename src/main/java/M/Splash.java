/*
 * Shows a black startup screen with a centred image until a key press or a 3 second timer, then
 * shows the next screen or, when Settings.passcode is non-zero, a passcode prompt first. The
 * MIDlet and the next screen arrive through two equals calls; the second starts the timer. The key
 * event thread and the timer thread both reach showPrompt, which is synchronized and nulls timer,
 * so only one of them goes on.
 */
package M;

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

class Splash extends Canvas implements CommandListener {

  private ML owner = null;
  private Displayable nextScreen = null;
  private Image splashImage = null;
  private Timer timer = null;

  // first call passes the MIDlet, second call the screen shown after the splash
  public boolean equals(Object o) {
    if(owner == null) {
      owner = (ML)o;

      try {
        splashImage = Image.createImage("/Images/Splash.png");
      } catch(Exception e) { }
    } else if(nextScreen == null) {
      nextScreen = (Displayable)o;
      scheduleExit();
    }

    // Always false; the call is used to pass values, not to compare.
    return false;
  }

  private void scheduleExit() {
    // A restart drops any earlier pending timer.
    if(timer != null) timer.cancel();
    timer = new Timer();

    TimerTask task = new TimerTask() {
      public void run() {
        if(timer != null) {
          showPrompt();
        }
      }
    };

    // Repaint so the image shows while the timer runs.
    repaint();
    timer.schedule(task, 3*1000);
  }

  private synchronized void showPrompt() {
    // only the first of a key press and the timeout goes on
    if(timer == null) return;
    timer.cancel();
    timer = null;

    // A non-zero Settings.passcode requires that number to be entered before continuing; zero skips the prompt.
    if(Settings.passcode != 0) {
      TextBox prompt = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC|TextField.PASSWORD);
      Display.getDisplay(owner).setCurrent(prompt);
      prompt.addCommand(new Command(ML.Text(5), Command.BACK, 1));
      prompt.addCommand(new Command(ML.Text(35), Command.OK, 1));
      prompt.setCommandListener(this);
    } else {
      Display.getDisplay(owner).setCurrent(nextScreen);
    }
  }

  public void commandAction(Command c, Displayable s) {
    if(c.getCommandType() == Command.OK) {
      TextBox prompt = (TextBox)s;

      try {
        // An empty or non-numeric entry throws here and is treated like a wrong code.
        if(Integer.parseInt(prompt.getString()) == Settings.passcode) {
          Display.getDisplay(owner).setCurrent(nextScreen);
          return;
        }
      } catch(NumberFormatException e) {
      }

      // After the error alert, the display returns to the same prompt for another try.
      Display.getDisplay(owner).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), s);
    } else {
      // The only other command on the prompt is the exit one, which ends the MIDlet.
      owner.exitRequested();
    }
  }

  public void paint(Graphics g) {
    int w = getWidth();
    // The fill height is extended by Settings.deviceSetting so the black background covers the whole area.
    int h = getHeight() + Settings.deviceSetting;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    // If the image failed to load, only the black fill is shown.
    if(splashImage == null) return;
    g.drawImage(splashImage, w/2, h/2, Graphics.VCENTER|Graphics.HCENTER);
  }

  protected void keyPressed(int keyCode) {
    showPrompt();
  }
}
