package O;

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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point: builds the chapter list, settings/help/info screens,
// and drives the reader canvas (BookCanvas) across MIDlet lifecycle events.
public class ML extends MIDlet  implements CommandListener {
    public final boolean isColor = true, isLight = false;

    public final boolean bPr = true, bImg = true;

    private BookCanvas reader = new BookCanvas(this);
    public String lastText = "";  private int searchFlags = 0;
    private Display display;

    public final List ChapterList = new List(ML.Text(0), List.IMPLICIT);
    private final Command
    cmdOpen = new Command(ML.Text(1), Command.SCREEN, 1), cmdSettings = new Command(ML.Text(2), Command.SCREEN, 2),
    cmdHelp = new Command(ML.Text(3), Command.SCREEN, 3), cmdInfo = new Command(ML.Text(4), Command.SCREEN, 4),
    cmdExit = new Command(ML.Text(5), Command.BACK, 1), cmdFind = new Command(ML.Text(6), Command.OK, 1),
    cmdBack = new Command(ML.Text(7), Command.BACK, 1),

    cmdDetails = new Command(ML.Text(16), Command.OK, 1);
    private byte mode = 0;

    public ML() { display = Display.getDisplay(this); }

    public void startApp() {
        // A non-null current screen means a resume from pause, so the screens are not built a
        // second time.
        Displayable next = display.getCurrent(); // Пропускаєм якщо прийшли з паузи

        if (next == null) {
            boolean found = false;

            // Titles are read from resources "/1" to "/255"; the first one that fails to load ends
            // the scan, so numbering must stay contiguous. cmdOpen is added only if at least one
            // title loaded.
            for (int i = 1; i <= 255; i++) { // Отримуєм заголовки і ставим на них роботу
                try { ChapterList.append(reader.ReadTitle('/' + Integer.toString(i)), null);

                    if (!found) {
                        found = true; ChapterList.addCommand(cmdOpen);
                    }
                } catch (Exception e) { break; }
            }

            ChapterList.addCommand(cmdExit); ChapterList.addCommand(cmdSettings);
            ChapterList.addCommand(cmdHelp); ChapterList.addCommand(cmdInfo);
            ChapterList.setCommandListener(this);

            // Chapter numbers start at 1 while list indices start at 0, so a chapter of 1 selects
            // the second title; reader.chapter must be below the number of titles loaded or
            // setSelectedIndex throws.
            if (found) { ChapterList.setSelectedIndex(reader.chapter, true); } next = ChapterList;

            try { // Вітання
                // The splash is loaded by name so the reader still starts when that class is
                // absent. Its equals calls are a two-step handoff: first the MIDlet, then the
                // screen to show after it.
                Canvas splash = (Canvas)Class.forName("O.Splash").newInstance();
                splash.equals(this); splash.equals(ChapterList); next = splash;
            } catch (Exception e) { /* Нас влаштує й так */ }
        } display.setCurrent(next);
    }

    public void pauseApp() { reader.autoScroll = 0; } // Відключимо автопрокрутку

    public void destroyApp(boolean unconditional) { reader.stop(); }

    void exitRequested() { destroyApp(false); notifyDestroyed(); } // Завершим

    public void commandAction(Command cmd, Displayable item) {
        if (item == ChapterList) {
            if (cmd == cmdOpen || cmd == List.SELECT_COMMAND) {
                display.setCurrent(reader); reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
                reader.addCommand(cmdDetails); reader.addCommand(cmdBack);
                mode = 1; reader.setCommandListener(reader);
            } else if (cmd == cmdExit) exitRequested();
            else if (cmd == cmdHelp || cmd == cmdInfo) {
                Form form = new Form(cmd.getLabel());

                if (cmd == cmdInfo) form.append(
                    ML.Text(40) + ML.Text(41).trim() + ML.Text(42)
                );

                else form.append(ML.Text(43));
                display.setCurrent(form); form.addCommand(cmdBack); mode = 2;
                form.setCommandListener(this);
            } else if (cmd == cmdSettings) {
                Form form = new Form(cmd.getLabel()); String[] txt = new String[4];
                txt[0] = ML.Text(19); txt[1] = ML.Text(20); txt[2] = ML.Text(21);
                txt[3] = ML.Text(22); ChoiceGroup group = new ChoiceGroup(ML.Text(18), Choice.EXCLUSIVE, txt, null);
                form.append(group); group.setSelectedIndex(Settings.fontStyle & 3, true);
                txt = new String[2]; txt[0] = ML.Text(23); txt[1] = ML.Text(24);
                group = new ChoiceGroup(null, Choice.MULTIPLE, txt, null);
                form.append(group); group.setSelectedIndex(0, (Settings.fontStyle & 4) != 0);
                txt = new String[1]; txt[0] = ML.Text(28);
                group = new ChoiceGroup(ML.Text(25), Choice.MULTIPLE, txt, null);
                form.append(group); group.setSelectedIndex(0, (Settings.readingFlags & 4) != 0);
                txt = new String[2]; txt[0] = ML.Text(30); txt[1] = ML.Text(31);
                group = new ChoiceGroup(ML.Text(29), Choice.EXCLUSIVE, txt, null);
                form.append(group); group.setSelectedIndex(Settings.hyphenation, true);

                // EMAILADDR allows letters for hex digits. The limit of 6 fits an RGB value.
                form.append(new TextField(ML.Text(32), Integer.toHexString(Settings.textColor).toUpperCase() , 6, TextField.EMAILADDR));
                form.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
                display.setCurrent(form); form.addCommand(cmdBack); mode = 3; form.setCommandListener(this);
            }
        } // Події для інших вікон
        else if (mode == 4) { // Режим пошуку
            // Mode 4 handles both Find and Back. Both return to the reader, and only a non-empty
            // Find starts a search.
            if (cmd == cmdFind) { TextBox box = (TextBox)item; lastText = box.getString();
                // The input constraints are saved so the next dialog opens with the same input
                // mode.
                searchFlags = box.getConstraints(); box.setString(ML.Text(10));
            } display.setCurrent(reader); if (cmd == cmdFind && lastText.length() > 0) reader.findText(lastText);
        }

        else if (cmd == cmdBack) { // mode: 0 - список книг, 1 - перегляд книги, 2 - допомогу, 3 - налаштування, 4 - пошук, 5 - деталі
            if (mode == 5) display.setCurrent(reader);
            else {
                if (mode == 3) { Form form = (Form)item; // mode = 3 (settings)
                    // The form order is fixed: size, style, scroll, hyphenation, then two hex
                    // colour fields. Changing the layout above breaks these casts.
                    ChoiceGroup size = (ChoiceGroup)form.get(0), style = (ChoiceGroup)form.get(1),
                    scroll = (ChoiceGroup)form.get(2), hyphen = (ChoiceGroup)form.get(3); // Розмір, стиль
                    // Bits 0-1 hold the font size index and bit 2 holds bold. This must match how
                    // setSize and the settings form read Settings.fontStyle.
                    Settings.fontStyle = (byte)((size.getSelectedIndex() & 3) + (style.isSelected(0) ? 4 : 0));

                    if (scroll.isSelected(0)) {
                        Settings.readingFlags |= 4;
                    } else { Settings.readingFlags &= ~4; }

                    Settings.hyphenation = (byte)hyphen.getSelectedIndex();

                    // If either hex field cannot be parsed, the values entered are dropped; Settings.textColor
                    // may already have changed when Settings.backgroundColor fails.
                    try {
                        Settings.textColor = Integer.parseInt( (( TextField) form.get(4)).getString(), 16);
                        Settings.backgroundColor = Integer.parseInt(((TextField) form.get(5)).getString(), 16);
                    } catch (NumberFormatException e) { }
                } display.setCurrent(ChapterList);
            }
        }
    }

    public void searchDialog() { // Поле
        TextBox find = new TextBox(cmdFind.getLabel(), lastText, 100, searchFlags);
        display.setCurrent(find); find.addCommand(cmdFind); find.addCommand(cmdBack);
        mode = 4; find.setCommandListener(this);
    }

    public void Next() { // Відкриємо наступну книгу
        int chapter = ChapterList.getSelectedIndex() + 1;

        // The next list index is the next chapter. After the last title the application exits.
        if (chapter < ChapterList.size()) { // Закриємо
            reader.stop(); ChapterList.setSelectedIndex(chapter, true);
            reader.ShowBook(Integer.toString(chapter + 1));
        } // Поточну; відкриємо
        else exitRequested(); // Останню - закінчим роботу
    }

    public void InfoDialog(int line, int lines, int chars, int delay, int pageLines) {
        Form form = new Form(ML.Text(12)); // UNIX-дата й час
        // Minutes since midnight in local time, daylight saving included, e.g. 13:05 gives 785.
        Calendar now = Calendar.getInstance();
        long seconds, time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE); // Час

        // Remaining time is the delay per page times the pages left (lines left over pageLines), in
        // seconds. A pageLines of zero throws ArithmeticException.
        seconds = delay * (lines - line) / pageLines / 1000;

        // Minutes are written as two digits by hand. Hours and the remaining-time fields are not
        // padded.
        form.append(ML.Text(13) + time / 60 + ":" + time % 60 / 10 + (time % 60 % 10) + ML.Text(14) + // Порядковий номер, % книжки
            line + " (" + (lines > 1 ? line * 100 / (lines - 1) : 0) + ML.Text(15) + lines +
            " (" + chars + ML.Text(37) +
            seconds / 3600 + ":" + seconds % 3600 / 60 + ':' + seconds % 60 + "\n" + ML.Text(25) + ":\n  " +
            delay + " ms"
        );
        display.setCurrent(form); mode = 5; form.addCommand(cmdBack); form.setCommandListener(this);
    }

    /**
     * Returns entry n of the '|'-separated block Settings.texts, counting from 0. For "a|b|" entry 1 is "b".
     * An index past the last '|' returns "". Text after the final '|' is never returned.
     */
    public static String Text(int n) { int from = 0, to = -1;
        // Беремо рядок з блока Settings.texts, розділеного '|'
        while (n-- >= 0) {
            if ((to = Settings.texts.indexOf('|', from = to + 1)) == -1) break;
        }

        return (to == -1) ? "" : Settings.texts.substring(from, to);
    }
}
