/*
 * Shows a splash image for three seconds or until a key press, then either the next screen or,
 * when Settings.passcode is nonzero, a numeric passcode box in front of it. ML configures it
 * through two equals calls, the MIDlet first and the next screen second, and the second call
 * starts the timer. The timeout and a key press both end in finishSplash, which acts only once.
 */
package E;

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

    private ML midlet = null;
    private Displayable nextScreen = null;
    private Image splashImage = null;
    private Timer timer = null;

    public boolean equals(Object d) {
        if (midlet == null) {
            midlet = (ML) d;
            try {
                // A missing image is ignored, and only the black background is painted.
                splashImage = Image.createImage("/Images/Splash.png");
            } catch (Exception e) {
            }
        } else if (nextScreen == null) {
            nextScreen = (Displayable) d;
            scheduleSplash();
        }
        // Always returns false; the call serves only to pass the two objects in.
        return false;
    }

    private void scheduleSplash() {
        // A previous timer is cancelled so only one timeout is pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                if (timer != null) {
                    finishSplash();
                }
            }
        };
        repaint();
        timer.schedule(task, 3000);
    }

    private synchronized void finishSplash() {
        // Cancelling stops a pending timer task, and clearing the timer lets only the first of a
        // key press and the timeout finish the splash.
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        // A nonzero Settings.passcode requires entering that number, up to 9 digits, before the next screen is
        // shown.
        if (Settings.passcode != 0) {
            Displayable d = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
            Display.getDisplay(midlet).setCurrent(d);
            d.addCommand(new Command(ML.Text(5), Command.BACK, 1));
            d.addCommand(new Command(ML.Text(35), Command.OK, 1));
            d.setCommandListener(this);
        } else {
            Display.getDisplay(midlet).setCurrent(nextScreen);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // OK checks the entry; any other command, the one labelled Text(5), exits the MIDlet.
        if (c.getCommandType() == Command.OK) {
            try {
                // Nine digits always fit in an int; an empty or unparsable entry counts as wrong.
                if (Integer.parseInt(((TextBox) d).getString()) == Settings.passcode) {
                    Display.getDisplay(midlet).setCurrent(nextScreen);
                    return;
                }
            } catch (NumberFormatException e) {
            }
            // A wrong entry shows an error alert and then returns to the same passcode box for
            // another try.
            Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),
                    ML.Text(36), null, AlertType.ERROR), d);
            return;
        }
        midlet.exitRequested();
    }

    public void paint(Graphics g) {
        // Settings.deviceSetting is added to the height, so a getHeight of 280 and a value of 20
        // give h 300 and an image centre at y 150.
        int w = getWidth(), h = getHeight() + Settings.deviceSetting;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (splashImage != null) {
            g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        finishSplash();
    }
}
