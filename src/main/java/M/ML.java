/*
 * Runs the reader: a list of chapters read from numbered resources, a BookCanvas showing the
 * chosen chapter, and forms for help, about, settings, search and reading info. Each screen routes
 * its commands to commandAction, which tells screens apart by identity (the chapter list), by
 * title reference (search box, settings form) or by title text (info form). Settings are kept in
 * static Settings fields, packed into bit flags on leaving the settings form. All labels come from
 * Text, which indexes a '|'-separated string table.
 */
package M;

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

public class ML extends MIDlet implements CommandListener {

  public final boolean isColor = true;
  public final boolean isLight = false;
  public final boolean bPr = true;
  public final boolean bImg = true;

  private BookCanvas book = new BookCanvas(this);
  public String lastText = "";
  private int searchFlags = 0;
  private Display display;

  public final List ChapterList = new List(Text(0), List.IMPLICIT);

  private final Command selectCommand = new Command(Text(1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
  private final Command helpCommand = new Command(Text(3), Command.SCREEN, 3);
  private final Command aboutCommand = new Command(Text(4), Command.SCREEN, 4);
  private final Command exitCommand = new Command(Text(5), Command.BACK, 1);
  private final Command searchCommand = new Command(Text(6), Command.OK, 1);
  private final Command backCommand = new Command(Text(7), Command.BACK, 1);

  public ML() {
    display = Display.getDisplay(this);
  }

  public void startApp() {
    // A screen that is already current means a resume after pauseApp, so the UI is built only on
    // the first start.
    Displayable s = display.getCurrent();

    if(s == null) {
      boolean hasChapters = false;

      // chapters are numbered resources; the first missing one ends the list
      for(int c = 1; c <= 255; ++c) {
        try {
          String title =  book.ReadTitle("/" + Integer.toString(c));
          ChapterList.append(title, null);

          if(!hasChapters) {
            hasChapters = true;
            // Select is offered only when at least one chapter title was read.
            ChapterList.addCommand(selectCommand);
          }
        } catch(Exception e) {
          break;
        }
      }

      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);

      if(hasChapters) {
        ChapterList.setSelectedIndex(book.chapter, true);
      }

      s = ChapterList;

      try {
        // Splash is loaded by name; if it cannot be created, the chapter list is shown directly.
        // Its equals must get the MIDlet first and the follow-on screen second, because the second
        // call starts its timer.
        Canvas splash = (Canvas)Class.forName("M.Splash").newInstance();
        splash.equals(this);
        splash.equals(ChapterList);
        s = splash;
      } catch(Exception x) {

      }
    }

    display.setCurrent(s);
  }

  public void pauseApp() {
    book.autoScroll = 0;
  }

  public void destroyApp(boolean unconditional) {
    book.stop();
  }

  void exitRequested() {
    destroyApp(false);
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable s) {
    if(s == ChapterList) {
      if(c == selectCommand || c == List.SELECT_COMMAND) {
        display.setCurrent(book);
        // List index i opens chapter resource i+1, e.g. the third entry opens "3".
        book.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
      } else if(c == exitCommand) {
        exitRequested();
      } else if(c == helpCommand || c == aboutCommand) {
        Form form = new Form(c.getLabel());

        if(c == aboutCommand) {
          form.append(Text(40) + Text(41).trim() + Text(42));
        } else {
          form.append(Text(43));
        }

        display.setCurrent(form);
        form.addCommand(backCommand);
        form.setCommandListener(this);
      } else if(c == settingsCommand) {
        Form form = new Form(c.getLabel());
        ChoiceGroup cg;

        String [] items = { Text(19), Text(20), Text(21), Text(22) };

        cg = new ChoiceGroup(Text(18), Choice.EXCLUSIVE, items, null);
        // The settings form items are read back by position in the back handler (get(0) to
        // get(5)), so their order must match.
        form.append(cg);
        // Bits 0-1 of Settings.fontStyle hold the font size choice (0-3) and bit 2 the first option of the second
        // group; the reverse packing is in the back handler.
        cg.setSelectedIndex(Settings.fontStyle & 3, true);

        items = new String [] { Text(23), Text(24) };

        cg = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
        form.append(cg);
        cg.setSelectedIndex(0, (Settings.fontStyle & 4) != 0);
        cg.setSelectedIndex(1, (Settings.lightFlags & 2) != 0);

        items = new String [] { Text(26), Text(27) };

        cg = new ChoiceGroup(Text(25), Choice.MULTIPLE, items, null);
        form.append(cg);
        cg.setSelectedIndex(0, (Settings.lightFlags & 1) != 0);
        cg.setSelectedIndex(1, Settings.vibration != 0);

        items = new String [] { Text(30), Text(31) };

        cg = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, items, null);
        form.append(cg);
        cg.setSelectedIndex(Settings.hyphenation, true);


        TextField tf;
        tf = new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR); form.append(tf);
        tf = new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR); form.append(tf);

        display.setCurrent(form);
        form.addCommand(backCommand);
        form.setCommandListener(this);
      }
    } else if(((Screen)s).getTitle() == searchCommand.getLabel()) {
      if(c == searchCommand) {
        TextBox tb = (TextBox)s;
        lastText = tb.getString();
        // Text and input constraints are kept so the next searchDialog reopens with them.
        searchFlags = tb.getConstraints();
        tb.setString(Text(10));
      }

      display.setCurrent(book);
      if(c == searchCommand && lastText.length() > 0) {
        book.findText(lastText);
      }
    } else if(c == backCommand) {
      // Back from the info form returns to the book; back from help, about or settings returns to
      // the chapter list.
      if(Text(12).equals(((Form)s).getTitle())) {
        display.setCurrent(book);
      } else {
        if(((Form)s).getTitle() == settingsCommand.getLabel()) {
          Form form = (Form)s;
          ChoiceGroup fontSize = (ChoiceGroup)form.get(0);
          ChoiceGroup options = (ChoiceGroup)form.get(1);
          ChoiceGroup autoScrollOptions = (ChoiceGroup)form.get(2);
          ChoiceGroup hyphenation = (ChoiceGroup)form.get(3);

          // For example, size choice 2 with the first option ticked gives 2 + 4 = 6.
          Settings.fontStyle = (byte)((fontSize.getSelectedIndex() & 3) + (options.isSelected(0)? 4:0));
          Settings.lightFlags = (byte)((autoScrollOptions.isSelected(0)? 1:0) + (options.isSelected(1)? 2:0));
          Settings.vibration = (byte)(autoScrollOptions.isSelected(1)? 1:0);
          Settings.hyphenation = (byte)hyphenation.getSelectedIndex();

          try {
            TextField tf;
            // Colors are parsed as hex. If the text color fails, the background is not parsed
            // either; if only the background fails, the text color is already stored.
            tf = (TextField)form.get(4); Settings.textColor = Integer.parseInt(tf.getString(), 16);
            tf = (TextField)form.get(5); Settings.backgroundColor = Integer.parseInt(tf.getString(), 16);
          } catch(NumberFormatException e) {}
        }

        display.setCurrent(ChapterList);
      }
    }
  }

  public void searchDialog() {
    Displayable searchBox = new TextBox(searchCommand.getLabel(), lastText, 100, searchFlags);
    display.setCurrent(searchBox);
    searchBox.addCommand(searchCommand);
    searchBox.addCommand(backCommand);
    searchBox.setCommandListener(this);
  }

  public void Next() {
    int n = ChapterList.getSelectedIndex() + 1;

    // At the last chapter there is no next one, so the MIDlet exits; with 3 chapters and index 2
    // selected, n is 3 and the app exits.
    if(n < ChapterList.size()) {
      book.stop();
      ChapterList.setSelectedIndex(n, true);
      // The book is stopped before it loads the next chapter resource, n+1.
      book.ShowBook(Integer.toString(n + 1));
    } else {
      exitRequested();
    }
  }

  public void InfoDialog(int line, int lines, int chars, int delay, int pageLines) {
    Form form = new Form(Text(12));
    // local time as minutes since midnight
    Calendar now = Calendar.getInstance();
    // For 9:05 this gives 545, printed as "9:" then digits 0 and 5, so minutes keep two digits
    // while hours and the remaining time are not padded.
    long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    // Remaining time in seconds: delay milliseconds per step times the steps left.
    int secondsLeft = delay*(lines-line)/pageLines/1000;

    form.append("" +
       Text(13) + (minutes/60) + ":" + (minutes%60/10) + (minutes%60%10) +
       Text(14) + line + " (" + (lines > 1?line*100/(lines-1):0) + Text(15) + lines +
      " (" + chars + Text(37) + (secondsLeft/3600) + ":" + secondsLeft%3600/60 + ":" + secondsLeft%60 + "\n" +
      Text(25) + ":\n  " + delay + " ms");

    display.setCurrent(form);
    form.addCommand(backCommand);
    form.setCommandListener(this);
  }

  /**
   * Returns the n-th entry (from 0) of the '|'-separated table Settings.texts; an index past the last
   * separator gives "".
   */
  public static String Text(int n) {
    int start = 0;
    int end = -1;

    // Each pass skips one '|'-terminated entry. For "a|b|c|", Text(1) ends with start 2 and end 3,
    // giving "b"; Text(3) finds no fourth '|' and returns "". Text after the last '|' is never
    // returned.
    while(n >= 0) {
      start = end+1;

      if((end = Settings.texts.indexOf('|', start)) == -1) {
        break;
      }

      --n;
    }

    return end == -1 ? "": Settings.texts.substring(start, end);
  }
}
