/*
 * Shows a splash image on a black screen until three seconds pass or a key is pressed, then moves
 * to a screen supplied by the midlet. When Settings.passcode is non-zero, it first asks for a
 * numeric passcode. It is configured through two calls of equals that must come in order: the
 * midlet first, then the next screen, and the second call starts the timer. The timer task and
 * keyPressed both lead to showNext, and whichever arrives first clears the timer.
 */
package S;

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
	private ML midlet = null;
	private Displayable nextDisplayable = null;
	private Image splashImage = null;
	private Timer timer = null;
	
	public boolean equals(Object o)
	{
		// equals works as a setter and always returns false, and calls after the second are
		// ignored. A missing splash image leaves splashImage null, so paint shows plain black.
		if (midlet == null)
		{
			midlet = (ML) o;
			try
			{
				splashImage = Image.createImage("/Images/Splash.png");
			} catch (Exception e) {}
		}		else		if (nextDisplayable == null)
		{
			nextDisplayable = (Displayable) o;
			startTimer();
		}		return false;
	}
	
	private void startTimer()
	{
		// Cancels any earlier timer before scheduling the 3000 ms timeout.
		if (timer != null) timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				// This is skipped if showNext has already run from a key press and cleared the
				// timer.
				if (timer != null) showNext();
			}
		};
		repaint();
		timer.schedule(task, 3000);
	}

	private synchronized void showNext()
	{
		// only the first of a key press and the timeout goes on
		if (timer == null) return;
		timer.cancel();
		timer = null;
		// A non-zero Settings.passcode requires the entered number to equal it. The box allows up to 9 digits,
		// so the value fits in an int.
		if (Settings.passcode != 0)
		{
			Displayable displayable = new TextBox(ML.Text(34), "", 9, TextField.PASSWORD|TextField.NUMERIC);
			Display.getDisplay(midlet).setCurrent(displayable);
			displayable.addCommand(new Command(ML.Text(5),Command.BACK,1));
			displayable.addCommand(new Command(ML.Text(35), Command.OK, 1));
			displayable.setCommandListener(this);
		} else Display.getDisplay(midlet).setCurrent(nextDisplayable);
	}
	
	public void commandAction(Command comm, Displayable disp)
	{
		// Any command other than OK, which here is the Back one, exits the application.
		if (comm.getCommandType() == Command.OK)
		{
			try
			{
				// A wrong number or non-numeric text shows an error alert and then returns to the
				// passcode box.
				if (Integer.parseInt(((TextBox)disp).getString()) == Settings.passcode)
				{
					Display.getDisplay(midlet).setCurrent(nextDisplayable);
					return;
				}
			}
			catch (NumberFormatException e){}
			Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),ML.Text(36),null,AlertType.ERROR),disp);
		}
		else midlet.exitRequested();
	}
	
	public void paint(Graphics g)
	{
		// The filled area is 16 pixels taller than the canvas, so the image centre sits 8 pixels
		// below the canvas centre.
		int w = getWidth(), h = getHeight()+16;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (splashImage != null) g.drawImage(splashImage, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
	}
	
	protected void keyPressed(int keyCode)
	{
		// Any key skips the rest of the wait.
		showNext();
	}	
}
