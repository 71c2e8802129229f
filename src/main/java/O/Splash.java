/*
 * Shows a splash image centred on black, then moves on to the next screen, asking for a PIN first
 * when one is set. ML calls equals twice, first with the MIDlet and then with the next screen; the
 * second call starts a three-second timer. Either the timer firing or a key press leads to askPin,
 * which shares the timer field with the timer task to make sure it runs only once.
 */
package O;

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
	
	// First call passes the MIDlet, second call the screen to show afterwards
	public boolean equals(Object arg) {
		if (midlet == null) {
			midlet = (ML)arg;
            
			try {
                splashImage = Image.createImage("/Images/Splash.png");
            } catch (Exception e) { }
		}
		
		else if (nextScreen == null) {
			nextScreen = (Displayable)arg; startTimer();
		}
        
		// Always returns false; the call is used only to hand over the two values.
		return false;
	}

	private void startTimer() {
		if (timer != null) timer.cancel(); timer = new Timer();

		TimerTask task = new TimerTask() { private final Splash splash = Splash.this;
			// Skips the PIN step when askPin has already run from a key press.
			public void run() { if (splash.timer != null) splash.askPin(); }

		}; repaint(); timer.schedule(task, 3000);
	}
	
	/**
	 * Whichever of the timer task or a key press comes first does the work, and later calls return
	 * at once. Key presses before nextScreen is set also return here, because timer is still null
	 * then.
	 */
	private synchronized void askPin() { if (timer == null) return; timer.cancel(); timer = null;
		// A Settings.passcode of zero means no PIN; otherwise the entered number must equal Settings.passcode.
		if (Settings.passcode != 0) {
			Displayable box = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(box);
			box.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			box.addCommand(new Command(ML.Text(35), Command.OK, 1));
			box.setCommandListener(this);
        }
		
		else Display.getDisplay(midlet).setCurrent(nextScreen);
	}

	/**
	 * Any command other than OK, such as the Back command added in askPin, exits the MIDlet.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			// Empty or non-numeric input throws and falls through to the error alert.
			try { int pin = Integer.parseInt(((TextBox)d).getString());
				if (pin == Settings.passcode) { Display.getDisplay(midlet).setCurrent(nextScreen);
				return; } } catch (NumberFormatException e) { }
            
            // When dismissed, the alert returns to the PIN box d.
            Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
        }
		
		else midlet.exitRequested();
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0); g.fillRect(0, 0, w, h);

		if (splashImage != null) {
			g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
	}

	public void keyPressed(int keyCode) { askPin(); }
}
