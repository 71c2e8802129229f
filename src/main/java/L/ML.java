package L;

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
 * The MIDlet: builds the chapter list, hands it to the splash, and handles the commands of the
 * list, settings, help, about, search and info screens. The reader canvas handles its own.
 */
public class ML extends MIDlet implements CommandListener {
  /**
   * Keeps the reader's chapter field: the constructor loads it from "$" and stop saves it back.
   */
  private final BookCanvas reader = new BookCanvas(this);
  public String lastText = "";
  /**
   * Passed as TextBox constraints; 0 is TextField.ANY until a search box has been confirmed.
   */
  private int searchFlags = 0;
  private final Display display;

  /**
   * Public because the reader shows it again when it closes a book.
   */
  public final List ChapterList = new List(Text(0), List.IMPLICIT);

  private final Command openCommand = new Command(Text(1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
  private final Command helpCommand = new Command(Text(3), Command.SCREEN, 3);
  private final Command aboutCommand = new Command(Text(4), Command.SCREEN, 4);
  private final Command exitCommand = new Command(Text(5), Command.BACK, 1);
  private final Command findCommand = new Command(Text(6), Command.OK, 1);
  private final Command backCommand = new Command(Text(7), Command.BACK, 1);
  private final Command nextCommand = new Command(Text(16), Command.OK, 1);

  public ML() {
    display = Display.getDisplay(this);
  }

  /**
   * A screen already shown means a resume from pause; the list and the splash are built only on
   * the first start.
   */
  public void startApp() {
    Displayable next = display.getCurrent();
    if (next == null) {
      boolean found = false;
      // Chapters are the resources "/1", "/2", ...; the first missing one ends the list.
      for (int i = 1; i <= 255; i++) {
        try {
          ChapterList.append(reader.ReadTitle("/" + Integer.toString(i)), null);
          if (!found) {
            found = true;
            // Open is added only once, and only if at least one chapter exists.
            ChapterList.addCommand(openCommand);
          }
        } catch (Exception e) {
          // Any exception from ReadTitle ends the list, whether the resource is missing or
          // unreadable.
          break;
        }
      }
      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);
      if (found) {
        // The reader's constructor has read the last chapter from "$", zero-based.
        ChapterList.setSelectedIndex(reader.chapter, true);
      }
      next = ChapterList;
      try {
        // Loaded by name, so the program still starts without it. equals takes the MIDlet first,
        // then the screen to show after the splash.
        Canvas splash = (Canvas) Class.forName("L.Splash").newInstance();
        splash.equals(this);
        splash.equals(ChapterList);
        next = splash;
      } catch (Exception e) {
        // No splash: start with the list
      }
    }
    // On a resume this shows again whatever screen was current at pause.
    display.setCurrent(next);
  }

  public void pauseApp() {
    // With autoScroll 0 the reader's worker stops paging and only yields.
    reader.autoScroll = 0;
  }

  public void destroyApp(boolean unconditional) {
    // Saves bookmarks, layout and settings to the record stores.
    reader.stop();
  }

  void exitRequested() {
    // notifyDestroyed does not call destroyApp, so it is called first to save the state.
    destroyApp(false);
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable s) {
    if (s == ChapterList) {
      // The implicit list sends SELECT_COMMAND when an entry is picked.
      if (c == openCommand || c == List.SELECT_COMMAND) {
        display.setCurrent(reader);
        // The resource name is the list index plus one.
        reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
        reader.addCommand(nextCommand);
        reader.addCommand(backCommand);
        reader.setCommandListener(reader);
      } else if (c == exitCommand) {
        exitRequested();
      } else if (c == helpCommand || c == aboutCommand) {
        Form form = new Form(c.getLabel());
        if (c == aboutCommand) {
          // trim drops the spaces around entry 41.
          form.append(Text(40) + Text(41).trim() + Text(42));
        } else {
          form.append(Text(43));
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
      } else if (c == settingsCommand) {
        settingsDialog();
      }
    } else if (s instanceof TextBox) {  // The search box
      if (c == findCommand) {
        TextBox box = (TextBox) s;
        lastText = box.getString();
        // The next search box opens with the same input mode.
        searchFlags = box.getConstraints();
        box.setString(Text(10));
      }
      display.setCurrent(reader);
      // findText reads the first char, so an empty string must not reach it. Back returns to the
      // reader without searching.
      if (c == findCommand && lastText.length() > 0) {
        reader.findText(lastText);
      }
    } else if (c == backCommand) {
      // Screens are told apart by title, so the info and settings titles must differ from each
      // other and from Help and About.
      String title = ((Screen) s).getTitle();
      if (Text(12).equals(title)) {  // The info form returns to the reader
        display.setCurrent(reader);
        return;
      }
      if (Text(2).equals(title)) {
        // Back is the only way out of the settings form, so leaving it always saves.
        saveSettings((Form) s);
      }
      display.setCurrent(ChapterList);
    }
  }

  /**
   * The item order here is the order saveSettings reads them back in.
   */
  private void settingsDialog() {
    Form form = new Form(Text(2));
    ChoiceGroup group = new ChoiceGroup(Text(18), Choice.EXCLUSIVE,
        new String[] {Text(19), Text(20), Text(21), Text(22)}, null);
    // Bits 0-1 of fontStyle index the four sizes.
    group.setSelectedIndex(Settings.fontStyle & 3, true);
    form.append(group);
    group = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {Text(23), Text(24)}, null);
    // Bold is fontStyle bit 2; light on keys is lightFlags bit 1.
    group.setSelectedIndex(0, (Settings.fontStyle & 4) != 0);
    group.setSelectedIndex(1, (Settings.lightFlags & 2) != 0);
    form.append(group);
    group = new ChoiceGroup(Text(25), Choice.MULTIPLE, new String[] {Text(26), Text(27)}, null);
    // lightFlags bit 0 keeps the backlight on during auto-scroll.
    group.setSelectedIndex(0, (Settings.lightFlags & 1) != 0);
    group.setSelectedIndex(1, Settings.vibration != 0);
    form.append(group);
    group = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, new String[] {Text(30), Text(31)}, null);
    group.setSelectedIndex(Settings.hyphenation != 0? 1 : 0, true);
    form.append(group);
    // EMAILADDR lets the letters of hex digits in; 6 digits hold an RGB value.
    form.append(new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR));
    // It has no label, so it shares the colour label above. toHexString drops leading zeros, e.g.
    // 0x0000FF shows as "FF", which parses back to the same value.
    form.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
    form.addCommand(backCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  private void saveSettings(Form form) {
    ChoiceGroup size = (ChoiceGroup) form.get(0);
    ChoiceGroup style = (ChoiceGroup) form.get(1);
    ChoiceGroup scroll = (ChoiceGroup) form.get(2);
    ChoiceGroup hyphen = (ChoiceGroup) form.get(3);
    // E.g. Medium (index 2) with Bold gives 2 + 4 = 6.
    Settings.fontStyle = (byte) ((size.getSelectedIndex() & 3) + (style.isSelected(0)? 4 : 0));
    Settings.lightFlags = (byte) ((scroll.isSelected(0)? 1 : 0) + (style.isSelected(1)? 2 : 0));
    Settings.vibration = (byte) (scroll.isSelected(1)? 1 : 0);
    // 0 for Off, 1 for On.
    Settings.hyphenation = (byte) hyphen.getSelectedIndex();
    // A field that is not hex keeps its old colour; if only the second fails, Settings.textColor is already new.
    try {
      Settings.textColor = Integer.parseInt(((TextField) form.get(4)).getString(), 16);
      Settings.backgroundColor = Integer.parseInt(((TextField) form.get(5)).getString(), 16);
    } catch (NumberFormatException e) {
    }
  }

  public void searchDialog() {
    // Opens with the last search text, at most 100 chars.
    TextBox box = new TextBox(Text(6), lastText, 100, searchFlags);
    box.addCommand(findCommand);
    box.addCommand(backCommand);
    box.setCommandListener(this);
    display.setCurrent(box);
  }

  /**
   * Opens the chapter after the selected one; after the last one the program exits.
   */
  public void Next() {
    int next = ChapterList.getSelectedIndex() + 1;
    if (next < ChapterList.size()) {
      // When the reader's move calls this, mode is -1, so stop saves the old chapter's bookmarks
      // but not its layout.
      reader.stop();
      ChapterList.setSelectedIndex(next, true);
      // Resource names count from 1, list indices from 0.
      reader.ShowBook(Integer.toString(next + 1));
    } else {
      exitRequested();
    }
  }

  /**
   * Shows the clock, the top line and its percentage, the line and char counts, the time left
   * at the current delay (ms per page of pageLines lines) and the delay itself.
   */
  public void InfoDialog(int line, int lines, int chars, int delay, int pageLines) {
    Form form = new Form(Text(12));
    // Minutes since midnight, local time
    Calendar now = Calendar.getInstance();
    long time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    // long keeps delay times lines from overflowing. E.g. delay 3000, 400 lines left, 20 lines a
    // page: 3000*400/20/1000 = 60 s, shown as 0:1:0.
    long left = (long) delay * (lines - line) / pageLines / 1000;
    // Minutes print as two digits, e.g. 545 gives 9:05; the time left is not padded. The
    // percentage divides by lines-1 so the last line shows 100, and one line or none shows 0.
    form.append(Text(13) + time / 60 + ":" + time % 60 / 10 + time % 10
        + Text(14) + line + " (" + (lines > 1? line * 100 / (lines - 1) : 0) + Text(15) + lines
        + " (" + chars + Text(37) + left / 3600 + ":" + left % 3600 / 60 + ":" + left % 60 + "\n"
        + Text(25) + ":\n  " + delay + " ms");
    form.addCommand(backCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  /**
   * Returns entry n, from 0, of Settings.texts, where each entry ends with '|'; past the last one, "".
   */
  public static String Text(int n) {
    int from = 0, to = -1;
    // The loop makes n+1 searches, each ending at the next '|'. E.g. n=1 on "Contents|Open|" ends
    // with from 9 and to 13, giving "Open". A negative n makes no search and gives "".
    while (n-- >= 0) {
      if ((to = Settings.texts.indexOf('|', from = to + 1)) == -1) {
        break;
      }
    }
    return to == -1? "" : Settings.texts.substring(from, to);
  }
}
