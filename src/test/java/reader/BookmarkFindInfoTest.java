package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;

/** Jobs 7, 8 and 9: bookmarks, Find and the info form, with each package's keys. */
@RunWith(Parameterized.class)
public class BookmarkFindInfoTest {
  /**
   * Each package name becomes one run of every test, shown as the run's name.
   */
  @Parameters(name = "{0}")
  public static Collection<Object> packages() {
    return Arrays.asList((Object[]) Phone.PACKAGES);
  }

  private final String pkg;
  private Phone phone;

  public BookmarkFindInfoTest(String pkg) {
    this.pkg = pkg;
  }

  /** Opens a chapter of 81 lines: its title, then "Line 1" .. "Line 80"; lines 30 and 50 hold "zebra". */
  @Before
  public void start() throws Exception {
    // Reset comes first so settings and bookmarks from an earlier run cannot move the start
    // position.
    Phone.reset();
    StringBuilder b = new StringBuilder("Test Chapter\n");
    for (int i = 1; i <= 80; i++) {
      b.append("Line ").append(i).append(i == 30 || i == 50 ? " zebra" : "").append('\n');
    }
    Phone.book(b.toString(), "Second\nsome text\n");
    phone = Phone.start(pkg);
    phone.pastSplash();
    phone.open();
  }

  @After
  public void close() {
    phone.close();
  }

  /** The top line the reader shows ("" while it is not shown or still loading). */
  private String top() throws Exception {
    if (!(phone.screen() instanceof Canvas)) {
      return "";
    }
    java.util.List<String> lines = phone.shown();
    // The reader's loading string (text 8) in the top line counts as "not shown yet".
    return lines.isEmpty() || lines.get(0).equals(phone.text(8)) ? "" : lines.get(0);
  }

  /** Waits for the reader to show the given top line. */
  private void assertTop(String line) throws Exception {
    try {
      // waitFor fails with only a timeout message; checking again gives a readable expected/actual
      // diff.
      phone.waitFor(() -> top().equals(line));
    } catch (AssertionError e) {
      assertEquals(line, top());
    }
  }

  /**
   * 0 opens Find; the text is typed and Find chosen, as in the emulator's window: from another
   * thread while the event thread is still busy (here: for up to 1 s, until the command is done).
   */
  private void find(String text) throws Exception {
    phone.key('0');
    TextBox box = phone.waitForScreen(TextBox.class);
    box.setString(text);
    // This task holds the event thread for up to 1 s, so the Find command arrives while the thread
    // is busy.
    CountDownLatch busy = new CountDownLatch(1);
    Display.getDisplay(phone.midlet).callSerially(() -> {
      try {
        busy.await(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
    });
    for (Command c : Phone.commands(box)) {
      if (c.getLabel().equals(phone.text(6))) {
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction(c, box);
      }
    }
    // Releasing the event thread only after commandAction returns keeps the command queued behind
    // the busy task.
    busy.countDown();
    phone.settle();
  }

  @Test
  public void starDigitSetsBookmarkHashDigitGoesBack() throws Exception {
    phone.key('9');
    String marked = top();
    assertTrue(marked, marked.startsWith("Line "));
    phone.keys("*3");
    phone.keys("98");
    assertNotEquals(marked, top());
    phone.keys("#3");
    assertTop(marked);
  }

  @Test
  public void findWordPercentLineNextAndNotFound() throws Exception {
    find("ZeBRA");
    assertTop("Line 30 zebra");
    phone.keys("#0");
    assertTop("Line 50 zebra");
    find("%50");
    assertTop("Line 40");
    find("#12");
    assertTop("Line 12");
    // An empty search leaves the position where it was.
    find("");
    assertTop("Line 12");
    find("nowhere");
    Alert alert = phone.waitForScreen(Alert.class);
    assertEquals(phone.text(11), alert.getString());
    phone.command("OK");
    assertTop("Line 12");
  }

  @Test
  public void infoShowsLinePercentDelayAndBackReturnsToReader() throws Exception {
    Phone.setSetting(pkg, "scrollDelay", 1200);
    phone.keys("9");
    String shown = top();
    // substring(5) drops "Line ".
    int line = Integer.parseInt(shown.substring(5));
    phone.key(phone.infoKey());
    String info = phone.waitForScreen(Form.class).getTitle().equals(phone.text(12)) ? phone.shown().get(0) : "";
    assertTrue(info, info.contains(phone.text(14) + line + " (" + line * 100 / 80 + phone.text(15) + "81 ("));
    assertTrue(info, info.endsWith("1200 ms"));
    phone.command(phone.text(7));
    assertTop(shown);
  }

  /** Issue 4, point 1: after Back from Info the reader still saves its position and bookmarks. */
  @Test
  public void positionAndBookmarkSetAfterInfoAreKept() throws Exception {
    phone.keys("99");
    String shown = top();
    phone.key(phone.infoKey());
    phone.waitForScreen(Form.class);
    phone.command(phone.text(7));
    phone.keys("*5");
    phone.key('8');
    String moved = top();
    phone.key(phone.backKey());
    phone.waitForScreen(List.class);
    // Reopening the chapter shows whether the position saved on leaving came after the info form.
    phone.open();
    assertTop(moved);
    phone.key('1');
    phone.keys("#5");
    assertTop(shown);
  }
}
