/*
 * Shows a splash image on a black canvas. After three seconds or the first key press, it shows
 * either the next screen or, when Settings.passcode is nonzero, a numeric password prompt. ML
 * configures it through two equals calls: the first gives the MIDlet and loads the image, and the
 * second gives the next screen and starts the timer. The timer thread and key events both end in
 * showPasswordOrNext.
 */
package T;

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
	private ML reader = null;
	private Displayable nextScreen = null;
	private Image splashImage = null;
	private Timer timer = null;

	Splash() {
		// Only the low byte of Settings.deviceSetting decides full-screen mode.
		setFullScreenMode((byte)Settings.deviceSetting!=0);
	}

	// First call passes the MIDlet, second call the screen to show after the splash
	public boolean equals(Object o) {
		if( reader == null ) {
			reader = (ML)o;
			// A missing image leaves splashImage null, and paint then shows only black.
			try { splashImage = Image.createImage("/Images/Splash.png"); }
			catch(Exception e) {}
		}
		else if( nextScreen == null ) {
			nextScreen = (Displayable)o;
			startTimer();
		}
		// Always returns false; calls after the second one are ignored.
		return false;
	}

	private void startTimer() {
		// Cancels any earlier timer, so only one timeout is pending.
		if( timer != null )
			timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask() {
				public void run() {
					if( timer != null ) showPasswordOrNext();
				}
			};
		repaint();
		timer.schedule(task, 3000);
	}
	private synchronized void showPasswordOrNext() {
		// only the first of a key press and the timeout goes on
		if( timer == null ) return;
		timer.cancel();
		timer = null;
		// A nonzero Settings.passcode turns on the password prompt; zero skips it.
		if( Settings.passcode != 0 ) {
			// The prompt accepts up to nine digits, which always fit in an int.
			Displayable d = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(reader).setCurrent(d);
			// The BACK command exits the application; OK checks the code.
			d.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			d.addCommand(new Command(ML.Text(35), Command.OK, 1));
			d.setCommandListener(this);
		}
		else Display.getDisplay(reader).setCurrent(nextScreen);
	}
	public void commandAction(Command c, Displayable d) {
		if( c.getCommandType() == Command.OK ) {
			try {
				int password;
				password = Integer.parseInt(((TextBox)d).getString());
				if( password == Settings.passcode ) {
					Display.getDisplay(reader).setCurrent(nextScreen);
					return;
				}
			}
			catch (NumberFormatException e) {
			}
			// A wrong or empty entry shows an error alert, then returns to the same prompt.
			Display.getDisplay(reader).setCurrent(
				new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
		}
		else reader.exitRequested();
	}
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if( splashImage != null )
			g.drawImage(splashImage, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);
	}
	public void keyPressed(int key) {
		showPasswordOrNext();
	}
}
