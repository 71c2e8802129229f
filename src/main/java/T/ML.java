/*
 * Runs the reader. On first start it lists every book resource it finds, then routes commands from
 * that list and from the help, about, settings, info and search screens either to the book canvas
 * or back to the list. Settings live in static fields of Settings. The settings form is built in
 * commandAction and read back by item position when Back is pressed, so both blocks must keep the
 * same item order. The book canvas calls searchDialog, InfoDialog and Next, and all UI strings
 * come from Text indexes into Settings.texts.
 */
package T;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet
	implements CommandListener
{
	public final boolean isColor = true
		,isLight = !isColor && false
		,bPr = true
		,bImg = bPr;
	private BookCanvas book = new BookCanvas(this);
	/**
	 * The search text and TextBox constraints are kept between searches, so the next dialog opens
	 * with them.
	 */
	public String lastText = "";
	private int searchFlags = 0;

	private Display display;
	public final List ChapterList = new List(Text(0), List.IMPLICIT);
	private final Command
		 cmdOpen   = new Command(Text(01), Command.SCREEN,   1)
		,cmdSettings=new Command(Text(02), Command.SCREEN,   2)
		,cmdHelp   = new Command(Text(03), Command.SCREEN,   3)
		,cmdAbout  = new Command(Text(04), Command.SCREEN,   4)
		,cmdExit   = new Command(Text(05), Command.BACK,     1)
		,cmdSearchOk=new Command(Text(06), Command.OK,       1)
		,cmdBack   = new Command(Text(07), Command.BACK,     1)
		,cmdSearch = new Command(Text(16), Command.OK,       1)
	;

	public ML() {
		display = Display.getDisplay(this);
	}

	public void startApp() {
		Displayable d = display.getCurrent();
		boolean hasBooks = false;
		// Only the first start builds the list; on resume, the screen that was current is shown
		// again.
		if( d == null ) {
			// Books are resources /1, /2 and so on. The first title that cannot be read ends the
			// scan, so the numbering must have no gaps.
			for( int bno = 1; bno<256; bno++)
				try {
					String name = book.ReadTitle("/" + Integer.toString(bno));
					ChapterList.append(name, null);
					if (!hasBooks) {
						hasBooks = true;
						// Open is added only once, and only if at least one book exists.
						ChapterList.addCommand(cmdOpen);
					}
				}
				catch( Exception e ) { break; }
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);
			ChapterList.addCommand(cmdHelp);
			ChapterList.addCommand(cmdAbout);
			ChapterList.setCommandListener(this);
			if( hasBooks )
				ChapterList.setSelectedIndex(book.chapter,true);
			d = ChapterList;
			// The optional splash screen receives the MIDlet and the next screen through equals()
			try {
				// If the class cannot be loaded or cast, d stays the list and the list is shown
				// directly.
				Class c = Class.forName("T.Splash");
				Canvas splash = (Canvas)c.newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				d = splash;
			} catch(Exception e) {}
		}
		display.setCurrent(d);
	}
	public void pauseApp() {
	    // Pausing stops auto-scrolling.
	    book.autoScroll = 0;
	}
    public void destroyApp(boolean unconditional) {
		book.stop();
    }
    void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
    }

	public void commandAction(Command c, Displayable d) {
		if( d == ChapterList ) {
			if( c == cmdOpen || c == List.SELECT_COMMAND ) {
				display.setCurrent(book);
				book.addCommand(cmdSearch);
				book.addCommand(cmdBack);
				book.setCommandListener(book);
				// List entry 0 is resource /1, hence the +1.
				book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
			}
			else
				if( c == cmdExit )
					exitRequested();
				else if( c == cmdHelp || c == cmdAbout ) {
					Form f = new Form(c.getLabel());
					if( c == cmdAbout )
						f.append(Text(40)+Text(41).trim()+Text(42));
					else f.append(Text(43));
					display.setCurrent(f);
					f.addCommand(cmdBack);
					f.setCommandListener(this);
				}
				else if( c == cmdSettings ) {
					Form f = new Form(c.getLabel());
					f.append(new ChoiceGroup(
						 Text(18)
						,Choice.EXCLUSIVE
						,new String[]{
							 Text(19)
							,Text(20)
							,Text(21)
							,Text(22)
						}
						,null)
					);
					((ChoiceGroup)f.get(0)).setSelectedIndex(Settings.fontStyle & 3, true);
					f.append(new ChoiceGroup(
						 null
						,Choice.MULTIPLE
						,new String[]{
							 Text(23)
							,Text(24)
						}
						,null)
					);
					((ChoiceGroup)f.get(1)).setSelectedIndex(0, (Settings.fontStyle & 4) != 0);
					((ChoiceGroup)f.get(1)).setSelectedIndex(1, (Settings.lightFlags & 2) != 0);
					f.append(new ChoiceGroup(
						 Text(25)
						,Choice.MULTIPLE
						,new String[]{
							 Text(26)
							,Text(27)
							,Text(28)
						}
						,null)
					);
					((ChoiceGroup)f.get(2)).setSelectedIndex(0, (Settings.lightFlags & 1) != 0);
					((ChoiceGroup)f.get(2)).setSelectedIndex(1, Settings.vibration != 0);
					((ChoiceGroup)f.get(2)).setSelectedIndex(2, (Settings.readingFlags & 4) != 0);
					f.append(new ChoiceGroup(
						 Text(29)
						,Choice.EXCLUSIVE
						,new String[]{
							 Text(30)
							,Text(31)
						}
						,null)
					);
					((ChoiceGroup)f.get(3)).setSelectedIndex(Settings.hyphenation, true);
					// Colors are shown as up to six hex digits with leading zeros dropped, so
					// 0x00FF00 appears as FF00.
					f.append(new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR));
					f.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
					display.setCurrent(f);
					f.addCommand(cmdBack);
					f.setCommandListener(this);
				}
		}
		else if( ((Screen)d).getTitle() == cmdSearchOk.getLabel() ) {
			if( c == cmdSearchOk ) {
				TextBox inp = (TextBox)d;
				lastText = inp.getString();
				searchFlags = inp.getConstraints();
				inp.setString(Text(10));
			}
			// Both OK and Back return to the book, but a search runs only when the text is
			// non-empty.
			display.setCurrent(book);
			if( c == cmdSearchOk && lastText.length()>0 )
				book.findText(lastText);
		}
		else if( c == cmdBack ) {
			// The info form returns to the book; the help, about and settings forms return to the
			// list.
			if( Text(12).equals(((Form)d).getTitle()) )
				display.setCurrent(book);
			else
			{
				if( ((Form)d).getTitle() == cmdSettings.getLabel() ) {
					Form f = (Form)d;
					ChoiceGroup fsize  = (ChoiceGroup)f.get(0);
					ChoiceGroup view   = (ChoiceGroup)f.get(1);
					ChoiceGroup mode   = (ChoiceGroup)f.get(2);
					ChoiceGroup hyphen = (ChoiceGroup)f.get(3);
					// Example: size choice 2 with bold checked gives fontStyle 6.
					Settings.fontStyle = (byte)((fsize.getSelectedIndex() & 3) + (view.isSelected(0) ? 4 : 0));
					Settings.lightFlags = (byte)((mode.isSelected(0) ? 1 : 0) + (view.isSelected(1) ? 2 : 0));
					Settings.vibration = (byte)(mode.isSelected(1) ? 1 : 0);
					// Only bit 2 of Settings.readingFlags is owned by this form; its other bits are kept.
					if( mode.isSelected(2) )
						Settings.readingFlags |= 4;
					else Settings.readingFlags &= ~4;
					Settings.hyphenation = (byte)hyphen.getSelectedIndex();
					try {
						// A malformed hex string leaves the old value; if only the second field
						// fails, Settings.textColor is already updated.
						Settings.textColor = Integer.parseInt(((TextField)f.get(4)).getString(),16); 
						Settings.backgroundColor = Integer.parseInt(((TextField)f.get(5)).getString(),16);
					}
					catch (NumberFormatException nfe) {}
				}
				display.setCurrent(ChapterList);
			}
		}
	}

	public void searchDialog() {
		// Opens with the previous text and constraints, limited to 100 characters.
		TextBox inp = new TextBox(cmdSearchOk.getLabel(), lastText, 100, searchFlags);
		display.setCurrent(inp);
		inp.addCommand(cmdSearchOk);
		inp.addCommand(cmdBack);
		inp.setCommandListener(this);
	}
	public void Next() {
		int idx = ChapterList.getSelectedIndex();
		// Past the last book, the application exits.
		if( ++idx < ChapterList.size() ) {
			// The running book is stopped before the next one is loaded.
			book.stop();
			ChapterList.setSelectedIndex(idx,true);
			book.ShowBook(Integer.toString(idx+1));
		}
		else exitRequested();
	}

	public void InfoDialog(int line, int lines, int chars, int delay, int pageLines) {
		Form f = new Form(Text(12));
		// Minutes since local midnight, daylight saving included; 13:05 gives 785.
		Calendar now = Calendar.getInstance();
		long tm = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);
		// Remaining seconds, scaling delay milliseconds per pageLines lines over the lines-line lines
		// left; delay=200, 50 left, pageLines=10 gives 1.
		long est= (delay*(lines-line)/pageLines)/1000;
		f.append(Text(13)+(tm/60)+":"+(tm%60/10)+(tm%60%10)+Text(14)+line
			+" ("+(lines>1 ? line*100/(lines-1):0)+Text(15)+lines+" ("+chars+Text(37)
			+est/3600+":"+(est%3600/60)+":"+(est%60)+"\n"
			+Text(25)+":\n  "+delay+" ms"
			);
		display.setCurrent(f);
		f.addCommand(cmdBack);
		f.setCommandListener(this);
	}

	// Returns the i-th '|'-terminated entry of Settings.texts
	public static String Text(int i) {
		// With texts "A|B|", Text(1) gives "B" and Text(2) gives "".
		int from,to;
		// Each pass starts past the last '|' and finds the next; from is left at the start of entry i,
		// to at the '|' ending it, or -1 when fewer than i+1 entries exist, giving "".
		for( from = 0, to = -1; i>=0; i--)
			if( (to = Settings.texts.indexOf('|', from = to+1)) == -1 ) break;
		return to != -1 ? Settings.texts.substring(from,to) : "";
	}
}
