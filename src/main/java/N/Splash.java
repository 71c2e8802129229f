/*
 * Shows a full-screen splash, an image centred on black, until three seconds pass or a key is
 * pressed, then moves to the screen ML handed over. ML first passes the midlet and then that next
 * screen through equals, and the second call starts the timer. If Settings.passcode is set, a
 * numeric code prompt stands between the splash and the next screen.
 */
package N;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends FullCanvas implements CommandListener
{
	private ML midlet = null;
	private Displayable nextDisplayable = null;
	private Image splashImage = null;
	private Timer timer = null;

	// Takes the midlet on the first call, then the screen to show after the splash
	public boolean equals(Object obj)
	{
		// Always returns false; any calls after the second are ignored.
		if (midlet == null)
		{
			midlet = (ML)obj;
			try {
				// If the image fails to load, paint shows only the black background.
				splashImage = Image.createImage("/Images/Splash.png");
			} catch (Exception e) { }
		}
		else if (nextDisplayable == null)
		{
			nextDisplayable = (Displayable)obj;
			scheduleSplashEnd();
		}
		return false;
	}
	
	private void scheduleSplashEnd()
	{
		if (timer != null) timer.cancel();
		timer = new Timer();

		TimerTask task = new TimerTask()
		{
			public void run()
			{
				// A key press may already have ended the splash and cleared the timer.
				if (Splash.this.timer != null)
					finishSplash();
			}
		}
		;

		repaint();
		timer.schedule(task, 3000);
	}
	
	private synchronized void finishSplash()
	{
		// only the first of a key press and the timeout goes on
		if (timer == null) return;
		timer.cancel();
		timer = null;
		
		// A non-zero Settings.passcode requires a code of up to nine digits before the next screen is shown.
		if (Settings.passcode != 0)
		{
			Displayable d = new TextBox(ML.Text(34), "", 9, TextField.PASSWORD | TextField.NUMERIC);
			Display.getDisplay(midlet).setCurrent(d);
			// commandAction acts on command types only: OK checks the code and BACK exits.
			d.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			d.addCommand(new Command(ML.Text(35), Command.OK, 1));
			d.setCommandListener(this);
		} else
			Display.getDisplay(midlet).setCurrent(nextDisplayable);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			try {
				// Non-numeric input and a wrong code both lead to the error alert, which returns
				// to this prompt.
				if (Integer.parseInt(((TextBox)d).getString()) == Settings.passcode)
				{
					Display.getDisplay(midlet).setCurrent(nextDisplayable);
					return;
				}
			} catch (NumberFormatException e) { }
			Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),
				ML.Text(36), null, AlertType.ERROR), d);
		} else
			midlet.exitRequested();
	}

	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		if (splashImage != null)
			g.drawImage(splashImage, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void keyPressed(int keyCode)
	{
		// After the first call has cleared the timer, further keys do nothing.
		finishSplash();
	}
}
