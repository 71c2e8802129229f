/*
 * Runs the reader: it lists chapters, opens them in the book canvas, and serves the settings,
 * help, about, search and info forms. startApp fills the chapter list from numbered resources and
 * hands it to the splash canvas when that class loads. commandAction then dispatches on which
 * screen raised the command, and each form it opens leads back to the list or the book canvas.
 * Settings are read from and written back to static fields of Settings, and the visible strings
 * come from Text.
 */
package E;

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
    private BookCanvas bookView = new BookCanvas(this);
    /**
     * Last search text and TextBox constraints, kept so the next search dialog opens with them.
     */
    public String lastText = "";
    private int searchFlags = 0;
    private Display display;
    /**
     * Field initializers call Text, so Settings.texts must be readable when the MIDlet is
     * constructed.
     */
    public final List ChapterList = new List(Text(0), List.IMPLICIT);
    private final Command cmdOpen = new Command(Text(1), Command.SCREEN, 1);
    private final Command cmdSettings = new Command(Text(2), Command.SCREEN, 2);
    private final Command cmdHelp = new Command(Text(3), Command.SCREEN, 3);
    private final Command cmdAbout = new Command(Text(4), Command.SCREEN, 4);
    private final Command cmdExit = new Command(Text(5), Command.BACK, 1);
    private final Command cmdSearch = new Command(Text(6), Command.OK, 1);
    private final Command cmdBack = new Command(Text(7), Command.BACK, 1);
    private final Command cmdNext = new Command(Text(16), Command.OK, 1);

    public ML() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        Displayable screen = display.getCurrent();
        // The list is built only on the first start; after a pause the screen that was current is
        // shown again.
        if (screen == null) {
            boolean empty = true;
            // Chapters are resources named /1, /2 and so on, at most 255; the first failing
            // ReadTitle ends the list, so a gap in the numbering hides every later chapter.
            for (int i = 1; i <= 255; i++) {
                try {
                    String title = bookView.ReadTitle("/" + Integer.toString(i));
                    ChapterList.append(title, null);
                    if (empty) {
                        empty = false;
                        // Open is added once, and only when at least one chapter exists.
                        ChapterList.addCommand(cmdOpen);
                    }
                } catch (Exception e) {
                    break;
                }
            }
            ChapterList.addCommand(cmdSettings);
            ChapterList.addCommand(cmdHelp);
            ChapterList.addCommand(cmdAbout);
            ChapterList.addCommand(cmdExit);
            ChapterList.setCommandListener(this);
            if (!empty) {
                // Selection is skipped on an empty list, where setting any index would throw.
                ChapterList.setSelectedIndex(bookView.chapter, true);
            }
            screen = ChapterList;
            // If the splash class is missing or fails to load, the list is shown directly.
            try {
                // The splash screen receives the MIDlet and then the next screen through equals()
                Canvas splash = (Canvas) Class.forName("E.Splash").newInstance();
                splash.equals(this);
                splash.equals(ChapterList);
                screen = splash;
            } catch (Exception e) {
            }
        }
        display.setCurrent(screen);
    }

    public void pauseApp() {
        bookView.autoScroll = 0;
    }

    public void destroyApp(boolean unconditional) {
        bookView.stop();
    }

    void exitRequested() {
        // Calls destroyApp itself because notifyDestroyed does not invoke it.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Dispatches on the source screen first and then on the command.
     */
    public void commandAction(Command c, Displayable s) {
        if (s == ChapterList) {
            if (c == cmdOpen || c == List.SELECT_COMMAND) {
                display.setCurrent(bookView);
                // List positions are 0-based and chapter resources 1-based, so the first entry
                // opens "1".
                bookView.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
                bookView.addCommand(cmdNext);
                bookView.addCommand(cmdBack);
                bookView.setCommandListener(bookView);
            } else if (c == cmdExit) {
                exitRequested();
            } else if (c == cmdHelp || c == cmdAbout) {
                Form f = new Form(c.getLabel());
                if (c == cmdAbout) {
                    f.append(Text(40) + Text(41).trim() + Text(42));
                } else {
                    f.append(Text(43));
                }
                // The back press on this form lands in the last branch below, which returns help
                // and about to the list.
                display.setCurrent(f);
                f.addCommand(cmdBack);
                f.setCommandListener(this);
            } else if (c == cmdSettings) {
                Form f = new Form(c.getLabel());
                display.setCurrent(f);
                // Items are appended in a fixed order, 0 to 5, and the back handler reads them
                // back by position, so reordering them breaks saving.
                ChoiceGroup fontGroup = new ChoiceGroup(Text(18), Choice.EXCLUSIVE, new String[]
                        {Text(19), Text(20), Text(21), Text(22)}, null);
                f.append(fontGroup);
                fontGroup.setSelectedIndex(0x03 & Settings.fontStyle, true);
                ChoiceGroup layGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{Text(23), Text(24)}, null);
                f.append(layGroup);
                layGroup.setSelectedIndex(0, (Settings.fontStyle & 0x04) != 0);
                layGroup.setSelectedIndex(1, (Settings.lightFlags & 0x02) != 0);
                ChoiceGroup extGroup = new ChoiceGroup(Text(25), Choice.MULTIPLE, new String[]
                        {Text(26), Text(27), Text(28)}, null);
                f.append(extGroup);
                extGroup.setSelectedIndex(0, (Settings.lightFlags & 0x01) != 0);
                extGroup.setSelectedIndex(1, Settings.vibration != 0);
                extGroup.setSelectedIndex(2, (Settings.readingFlags & 0x04) != 0);
                ChoiceGroup hyphenationGroup = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, new String[]{Text(30), Text(31)}, null);
                f.append(hyphenationGroup);
                hyphenationGroup.setSelectedIndex(Settings.hyphenation, true);
                // Colors are shown as upper-case hex in fields of up to 6 characters: 0xFF0000
                // shows as FF0000 and 0x00FF00 as FF00.
                f.append(new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR));
                f.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
                f.addCommand(cmdBack);
                f.setCommandListener(this);
            }
        } else if (((Screen) s).getTitle() == cmdSearch.getLabel()) {
            if (c == cmdSearch) {
                TextBox searchBox = (TextBox) s;
                lastText = searchBox.getString();
                searchFlags = searchBox.getConstraints();
                // The text and constraints are saved before the box is cleared, and searchDialog
                // builds a new box from them next time.
                searchBox.setString(Text(10));
            }
            display.setCurrent(bookView);
            // Back from the search box also returns to the book, but a search runs only on the
            // search command with non-empty text.
            if (c == cmdSearch && (lastText.length() > 0)) {
                bookView.findText(lastText);
            }
        } else if (c == cmdBack) {
            // Text(12) is the title of the info form, which returns to the book; help, about and
            // settings forms return to the list.
            if (Text(12).equals(((Form) s).getTitle())) {
                display.setCurrent(bookView);
            } else {
                try {
                    if (((Form) s).getTitle() == cmdSettings.getLabel()) {
                        Form f = (Form) s;
                        ChoiceGroup fontGroup = (ChoiceGroup) f.get(0);
                        ChoiceGroup layGroup = (ChoiceGroup) f.get(1);
                        ChoiceGroup extGroup = (ChoiceGroup) f.get(2);
                        ChoiceGroup hyphenationGroup = (ChoiceGroup) f.get(3);
                        // Bits: the low two bits of Settings.fontStyle hold the font choice (0..3) and 0x04 holds
                        // the first layout option. In Settings.lightFlags, 0x01 is the first extra option and 0x02
                        // the second layout option. Only bit 0x04 of Settings.readingFlags is changed.
                        Settings.fontStyle = (byte) ((0x03 & fontGroup.getSelectedIndex())
                                + (layGroup.isSelected(0) ? 0x04 : 0));
                        Settings.lightFlags = (byte) ((extGroup.isSelected(0) ? 0x01 : 0)
                                + (layGroup.isSelected(1) ? 0x02 : 0));
                        Settings.vibration = (byte) (extGroup.isSelected(1) ? 0x01 : 0);
                        if (extGroup.isSelected(2)) {
                            Settings.readingFlags |= 0x04;
                        } else {
                            Settings.readingFlags &= ~0x04;
                        }
                        Settings.hyphenation = (byte) hyphenationGroup.getSelectedIndex();
                        try {
                            // Both fields are parsed as hex. If the second field fails, Settings.textColor
                            // already holds the new value and Settings.backgroundColor keeps the old one.
                            Settings.textColor = Integer.parseInt(((TextField) f.get(4)).getString(), 16);
                            Settings.backgroundColor = Integer.parseInt(((TextField) f.get(5)).getString(), 16);
                        } catch (NumberFormatException e) {
                        }
                        bookView.stop();
                    }
                } catch (Exception e) {
                }
                // Reached whether saving succeeded or threw, so the user always gets back to the
                // list.
                display.setCurrent(ChapterList);
            }
        }
    }

    public void searchDialog() {
        // Prefilled with the last text and constraints; input is limited to 100 characters.
        TextBox searchBox = new TextBox(cmdSearch.getLabel(), lastText, 100, searchFlags);
        display.setCurrent(searchBox);
        searchBox.addCommand(cmdSearch);
        searchBox.addCommand(cmdBack);
        searchBox.setCommandListener(this);
    }

    public void Next() {
        // Next list position; its resource name is one higher, so after the chapter at position 0
        // it opens "2". Past the last chapter the MIDlet exits.
        int index = ChapterList.getSelectedIndex() + 1;
        if (index < ChapterList.size()) {
            bookView.stop();
            ChapterList.setSelectedIndex(index, true);
            bookView.ShowBook(Integer.toString(index + 1));
        } else {
            exitRequested();
        }
    }

    public void InfoDialog(int line, int lines, int chars, int delay, int pageLines) {
        Form f = new Form(Text(12));
        // Local minute of the day, daylight saving included. 13:05 gives 785,
        // shown as "13:05". Minutes are padded to two digits and hours are not.
        Calendar now = Calendar.getInstance();
        long minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Remaining seconds, in integer arithmetic. delay=2000, 30 lines left and pageLines=4 give
        // 60000/4/1000 = 15. A pageLines of 0 throws ArithmeticException.
        long secondsLeft = delay * (lines - line) / pageLines / 1000;
        f.append(Text(13) + minuteOfDay / 60 + ":" + (minuteOfDay % 60 / 10) + (minuteOfDay % 60 % 10)
                + Text(14) + line + " (" + (lines > 1 ? line * 100 / (lines - 1) : 0)
                + Text(15) + lines + " (" + chars + Text(37)
                + secondsLeft / 3600 + ":" + (secondsLeft % 3600 / 60) + ":" + (secondsLeft % 60)
                + "\n" + Text(25) + ":\n  " + delay + " ms");
        display.setCurrent(f);
        f.addCommand(cmdBack);
        f.setCommandListener(this);
    }

    /**
     * Settings.texts is scanned again on every call; no result is cached.
     */
    public static String Text(int index) {
        int start = 0, end = -1;
        // Returns field index of Settings.texts, where every field ends with '|', counting from 0. For "A|B|C|",
        // Text(1) takes start=0,end=1 and then start=2,end=3, and returns "B". An index past the last '|'
        // returns "".
        while (index >= 0 && (end = Settings.texts.indexOf('|', start = end + 1)) != -1) {
            --index;
        }
        return end == -1 ? "" : Settings.texts.substring(start, end);
    }
}
