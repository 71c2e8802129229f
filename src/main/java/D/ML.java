/*
 * Builds the chapter list by asking BookCanvas for titles, then shows either a Splash canvas or
 * that list, and from there routes commands to open chapters, edit settings, show help and about,
 * search and show reading info. commandAction tells screens apart by the Displayable it receives
 * and by screen titles, so the search box and the info and settings forms each rely on their
 * titles matching a command label or Text(12). Settings are read from the static fields of
 * Settings when the form is built and written back only when that form is left with the back
 * command. Every user-visible string comes from Text, which cuts Settings.texts at '|' separators.
 */
package D;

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

/**
 * MIDlet entry point. It lists chapters, routes every command from its own screens, and reads and
 * writes the settings kept in the static fields of Settings.
 */
public class ML extends MIDlet implements CommandListener
{
  public final boolean isColor = true, isLight = false, bPr = true, bImg = true;
  /**
   * One BookCanvas is created when the field is initialised and reused for every chapter.
   */
  private BookCanvas bookReader = new BookCanvas(this);
  public String lastText = "";
  /**
   * Keeps the TextBox constraints from the last search, so the next search dialog opens with the
   * same input mode.
   */
  private int searchFlags = 0;
  private Display display;
  /**
   * List entry i holds chapter i+1 because chapters are numbered from 1; commandAction and Next
   * add 1 before calling ShowBook.
   */
  public final List ChapterList = new List(Text(0), Choice.IMPLICIT);
  private final Command openCommand     = new Command(Text(1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
  private final Command helpCommand     = new Command(Text(3), Command.SCREEN, 3);
  private final Command aboutCommand    = new Command(Text(4), Command.SCREEN, 4);
  /**
   * exitCommand is added only to ChapterList and backCommand only to other screens, so
   * commandAction tells the two BACK commands apart by the screen they come from.
   */
  private final Command exitCommand     = new Command(Text(5), Command.BACK, 1);
  private final Command searchCommand   = new Command(Text(6), Command.OK, 1);
  private final Command backCommand     = new Command(Text(7), Command.BACK, 1);

  public ML() {
    display = Display.getDisplay(this);
  }

  public void startApp()
  {
    // startApp can run again after pauseApp; a non-null current screen means setup has already
    // run, so that screen is just shown again.
    Displayable nextScreen = display.getCurrent();
    if (nextScreen == null) {
      boolean isOpen = false;
      // Chapters are numbered from 1 and probed in order up to 255. The first one BookCanvas.ReadTitle
      // fails on ends the list, so a gap hides every chapter after it.
      for (int i = 1; i <= 255; ++i) {
        try {
          String title = bookReader.ReadTitle(Integer.toString(i));
          ChapterList.append(title, null);
          if (!isOpen) {
            isOpen = true;
            // openCommand is added once, and only when at least one title was read, so an empty
            // list offers no open command.
            ChapterList.addCommand(openCommand);
          }
        } catch (Exception e) {
          break;
        }
      }
      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);
      if (isOpen) {
        // bookReader.chapter is used directly as the zero-based list index of the entry
        // highlighted at start.
        ChapterList.setSelectedIndex(bookReader.chapter, true);
      }
      try {
        // Splash is loaded by name, so if that class cannot be found or created, the chapter list
        // is shown directly.
        final Class splashClass = Class.forName("D.Splash");
        Canvas splash = (Canvas)splashClass.newInstance();
        // Splash.equals serves as a setter: the first call hands over the MIDlet and the second
        // the screen to show next, which also starts its timer, so the two calls must stay in this
        // order.
        splash.equals(this);
        splash.equals(ChapterList);
        nextScreen = splash;
      } catch (Exception e) {
        nextScreen = ChapterList;
      }
    }
    display.setCurrent(nextScreen);
  }

  public void pauseApp()
  {
    // Only autoScroll is cleared on pause, and startApp does not restore it on resume.
    bookReader.autoScroll = 0;
  }

  public void destroyApp(final boolean unconditional)
  {
    bookReader.stop();
  }

  void exitRequested()
  {
    // notifyDestroyed does not call destroyApp, so the cleanup is run here first.
    destroyApp(false);
    notifyDestroyed();
  }

  public void commandAction(final Command command, final Displayable displayable)
  {
    if (displayable == ChapterList) {
      // List.SELECT_COMMAND arrives when an entry of the IMPLICIT list is selected, and the chosen
      // index becomes a 1-based chapter number.
      if (command == openCommand || command == List.SELECT_COMMAND) {
        display.setCurrent(bookReader);
        bookReader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
      } else if (command == exitCommand) {
        exitRequested();
      } else if (command == settingsCommand) {
        // The items are appended at fixed indices 0 to 5, and the back handler reads them by the
        // same indices, so any added or reordered item must be changed there too.
        final Form settingsForm = new Form(command.getLabel());
        final String fontSizes[] = {Text(19), Text(20), Text(21), Text(22)};
        settingsForm.append(new ChoiceGroup(Text(18), Choice.EXCLUSIVE, fontSizes, null));
        ((ChoiceGroup)settingsForm.get(0)).setSelectedIndex(Settings.fontStyle & 0x03, true);
        String options[] = {Text(23), Text(24)};
        settingsForm.append(new ChoiceGroup(null, ChoiceGroup.MULTIPLE, options, null));
        ((ChoiceGroup)settingsForm.get(1)).setSelectedIndex(0, (Settings.fontStyle & 0x04) != 0);
        ((ChoiceGroup)settingsForm.get(1)).setSelectedIndex(1, (Settings.lightFlags & 0x02) != 0);
        options = new String[2];
        options[0] = Text(26);
        options[1] = Text(27);
        settingsForm.append(new ChoiceGroup(Text(25), ChoiceGroup.MULTIPLE, options, null));
        ((ChoiceGroup)settingsForm.get(2)).setSelectedIndex(0, (Settings.lightFlags & 0x01) != 0);
        ((ChoiceGroup)settingsForm.get(2)).setSelectedIndex(1, Settings.vibration != 0);
        options = new String[2];
        options[0] = Text(30);
        options[1] = Text(31);
        settingsForm.append(new ChoiceGroup(Text(29), Choice.EXCLUSIVE, options, null));
        ((ChoiceGroup)settingsForm.get(3)).setSelectedIndex(Settings.hyphenation, true);
        // Colours are shown as uppercase hex without leading zeros, in a field at most 6
        // characters long; the EMAILADDR constraint lets the letters A to F be typed.
        settingsForm.append(new TextField(
          Text(32),
          Integer.toHexString(Settings.textColor).toUpperCase(),
          6, TextField.EMAILADDR));
        settingsForm.append(new TextField(
          null,
          Integer.toHexString(Settings.backgroundColor).toUpperCase(),
          6, TextField.EMAILADDR));
        display.setCurrent(settingsForm);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
      } else if (command == helpCommand || command == aboutCommand) {
        Form helpForm = new Form(command.getLabel());
        if (command == aboutCommand) {
          helpForm.append(Text(40)+Text(41).trim()+Text(42));
        } else {
          helpForm.append(Text(43));
        }
        display.setCurrent(helpForm);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
      }
    } else if (((Screen)displayable).getTitle() == searchCommand.getLabel()) {
      if (command == searchCommand) {
        final TextBox tb = (TextBox)displayable;
        // The query and input mode are saved before the box is reset, so searchDialog can reopen
        // with them.
        lastText = tb.getString();
        searchFlags = tb.getConstraints();
        tb.setString(Text(10));
      }
      display.setCurrent(bookReader);
      // Back, or OK with an empty query, returns to the book without searching.
      if (command == searchCommand && lastText.length() > 0) {
        bookReader.findText(lastText);
      }
    } else if (command == backCommand) {
      // InfoDialog gives its form the title Text(12), so back from it returns to the book; every
      // other form returns to the chapter list.
      if (Text(12).equals(((Form)displayable).getTitle())) {
        display.setCurrent(bookReader);
      } else {
        if (((Form)displayable).getTitle() == settingsCommand.getLabel()) {
          Form settingsForm = (Form)displayable;
          ChoiceGroup fontSize = (ChoiceGroup)settingsForm.get(0);
          ChoiceGroup style = (ChoiceGroup)settingsForm.get(1);
          ChoiceGroup scroll = (ChoiceGroup)settingsForm.get(2);
          ChoiceGroup hyphen = (ChoiceGroup)settingsForm.get(3);
          // This packs the settings back using the same bit layout the form was filled from. For
          // example, font size 2 with bold gives Settings.fontStyle = 2 + 4 = 6.
          Settings.fontStyle = (byte) (
            (fontSize.getSelectedIndex() & 3) +
            (style.isSelected(0)? 4: 0));
          Settings.lightFlags = (byte) (
            (scroll.isSelected(0)? 1: 0) +
            (style.isSelected(1)? 2: 0));
          Settings.vibration = (byte)
            (scroll.isSelected(1)? 1: 0);
          Settings.hyphenation = (byte)hyphen.getSelectedIndex();
          // A hex field that fails to parse keeps its old colour. If the first field fails, the
          // second is not read; if only the second fails, Settings.textColor already has its new value.
          try {
            Settings.textColor = Integer.parseInt(((TextField)settingsForm.get(4)).getString(), 16);
            Settings.backgroundColor = Integer.parseInt(((TextField)settingsForm.get(5)).getString(), 16);
          } catch (NumberFormatException e) {
          }
        }
        display.setCurrent(ChapterList);
      }
    }
  }

  public void searchDialog()
  {
    final TextBox searchDialog = new TextBox(searchCommand.getLabel(), lastText, 100, searchFlags);
    display.setCurrent(searchDialog);
    searchDialog.addCommand(searchCommand);
    searchDialog.addCommand(backCommand);
    searchDialog.setCommandListener(this);
  }

  public void Next()
  {
    // After the last chapter this exits. For example, with 3 chapters and the second entry
    // selected, nextchapter is 2, which is below size 3, so chapter 3 is shown; from the third
    // entry nextchapter is 3, and the app exits.
    int nextchapter = ChapterList.getSelectedIndex() + 1;
    if (nextchapter < ChapterList.size()) {
      bookReader.stop();
      ChapterList.setSelectedIndex(nextchapter, true);
      bookReader.ShowBook(Integer.toString(nextchapter + 1));
    } else {
      exitRequested();
    }
  }

  public void InfoDialog(int line, int lines, int chars, int delay, int pageLines)
  {
    Form infoForm = new Form(Text(12));
    // Minutes since local midnight. For example, 754 gives minutes/60 = 12 and minutes%60 = 34,
    // shown as "12:34" with the minutes zero-padded by hand.
    Calendar now = Calendar.getInstance();
    long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    // This estimate divides by pageLines, so a pageLines of 0 throws ArithmeticException.
    long secondsLeft = delay * (lines - line) / pageLines / 1000;
    infoForm.append(Text(13)+minutes/60+":"+minutes%60/10+(minutes%60%10)+Text(14)
      +line+" ("+(lines > 1? line * 100 / (lines - 1): 0)+Text(15)
      +lines+" ("+chars+Text(37)
      +(secondsLeft/3600)+":"+(secondsLeft%3600/60)+":"+(secondsLeft%60)+"\n"+Text(25)
      +":\n  "+delay+" ms");
    display.setCurrent(infoForm);
    infoForm.addCommand(backCommand);
    infoForm.setCommandListener(this);
  }

  /**
   * Returns piece i of Settings.texts, counting from 0, and rescans from the start on each call.
   * For "A|B|" and i=1, the loop gives pos 0 and next 1, then pos 2 and next 3, and so returns
   * "B". With i=2 it reaches next = -1 and returns "", the same as for a negative i.
   */
  public static String Text(int i)
  {
    // strings are stored in Settings.texts, each terminated by '|'
    int pos = 0, next = -1;
    for (; i >= 0; --i) {
      pos = next + 1;
      next = Settings.texts.indexOf('|', pos);
      if (next == -1) {
        break;
      }
    }
    return (next == -1? "": Settings.texts.substring(pos, next));
  }
}
