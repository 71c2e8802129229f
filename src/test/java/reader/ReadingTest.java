package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Jobs 3, 4, 5 and 10: open a chapter, move through it, 4/6 sideways or speed, back to the list. */
@RunWith(Parameterized.class)
public class ReadingTest {
  @Parameters(name = "{0}")
  public static Collection<Object> packages() {
    return Arrays.asList((Object[]) Phone.PACKAGES);
  }

  /** A line wider than the screen that must stay one line and move sideways. */
  static final String WIDE = "|wide 0123456789 0123456789 0123456789 0123456789 0123456789 0123456789 end";
  /** A picture line: marker, size not yet known (1, 1), a 7-character image name, 30 characters in all. */
  static final String PICTURE = "\u0001\u0001\u0001sidepic                   ";
  static final int LINES = 63;  // title, Line 1..5, WIDE, PICTURE, Line 6..60: one screen line each
  /** A '|' line of 140 characters, more than one line's byte entry holds. */
  static final String LONG = digits(140);

  private final String pkg;
  private Phone phone;

  public ReadingTest(String pkg) {
    this.pkg = pkg;
  }

  /** The text of screen line i of chapter 1 (the picture line shows as ""). */
  static String line(int i) {
    return i == 0 ? "Title One" : i == 6 ? WIDE : i == 7 ? "" : "Line " + (i < 6 ? i : i - 2);
  }

  @Before
  public void start() throws Exception {
    Phone.reset();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < LINES; i++) {
      text.append(i == 7 ? PICTURE : line(i)).append('\n');
    }
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 10, java.awt.image.BufferedImage.TYPE_INT_RGB),
        "png", picture());
    // chapter 2 ends without a newline
    Phone.book(text.toString(), "Title Two\n" + LONG + "\nSecond text");
    phone = Phone.start(pkg);
    phone.pastSplash();
  }

  /** '|' followed by digits, n characters in all. */
  static String digits(int n) {
    StringBuilder s = new StringBuilder("|");
    while (s.length() < n) {
      s.append(s.length() % 10);
    }
    return s.toString();
  }

  @After
  public void close() throws Exception {
    phone.close();
    Phone.reset();
    picture().delete();
  }

  /** The picture's file, next to the test book's chapters. */
  static java.io.File picture() throws Exception {
    return new java.io.File(new java.io.File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
        "sidepic");
  }

  private String top() throws Exception {
    return phone.shown().get(0);
  }

  /** The reader canvas, held by the MIDlet. */
  private Canvas reader() throws Exception {
    for (Field f : phone.midlet.getClass().getDeclaredFields()) {
      f.setAccessible(true);
      if (f.get(phone.midlet) instanceof Canvas && !f.getType().getName().endsWith("Splash")) {
        return (Canvas) f.get(phone.midlet);
      }
    }
    throw new AssertionError("no reader in " + pkg);
  }

  /** Lines per page, as the reader computes it. */
  private int page() throws Exception {
    for (String name : new String[] {"linesPerPage", "linesPerScreen", "lines"}) {
      try {
        return (Integer) Phone.field(reader(), name);
      } catch (NoSuchFieldException e) {
        // other name
      }
    }
    throw new AssertionError("no page size in " + pkg);
  }

  /** Where (x) the reader draws the string text when it paints, or a picture when text is null. */
  private Integer x(final String text) throws Exception {
    Canvas canvas = reader();
    final List<Integer> at = new ArrayList<>();
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    Graphics g = new J2SEDisplayGraphics(((J2SEDisplayGraphics) image.getGraphics()).getGraphics(),
        (MutableImage) image) {
      public void drawString(String s, int x, int y, int anchor) {
        if (s.equals(text)) {
          at.add(x);
        }
      }

      public void drawImage(Image img, int x, int y, int anchor) {
        if (text == null) {
          at.add(x);
        }
      }
    };
    Phone.paintWith(canvas, g);
    return at.isEmpty() ? null : at.get(0);
  }

  /** Job 3: the loading screen, then the first lines; reopening resumes at the line left. */
  @Test
  public void openShowsLoadingThenTextAndResumes() throws Exception {
    Canvas reader = reader();
    synchronized (reader) {  // holds the worker back so the loading screen can be seen
      phone.command("Open");
      assertTrue(phone.shown().toString(), phone.shown().contains(phone.text(8)));
    }
    List<String> first = Arrays.asList(line(0), line(1), line(2), line(3));
    try {
      phone.waitFor(() -> phone.shown().size() > 3 && phone.shown().subList(0, 4).equals(first));
    } catch (AssertionError e) {
      assertEquals(first, phone.shown());
    }
    phone.keys("888");
    phone.key(phone.backKey());
    phone.waitForScreen(javax.microedition.lcdui.List.class);
    phone.open();
    assertEquals(line(3), top());
  }

  /** Job 3: a '|' line too long for one line is split after 126 characters; the last words show without a newline. */
  @Test
  public void longWideLineIsSplitAndLastWordsShow() throws Exception {
    phone.waitForScreen(javax.microedition.lcdui.List.class).setSelectedIndex(1, true);
    phone.open();
    assertEquals(Arrays.asList("Title Two", LONG.substring(0, 126), LONG.substring(126), "Second text"), phone.shown());
  }

  /** Job 4: 8/2 a line, 9/3 a page, 7 the last line, 1 the first. */
  @Test
  public void linesPagesStartAndEnd() throws Exception {
    phone.open();
    phone.keys("88");
    assertEquals(line(2), top());
    phone.key('2');
    assertEquals(line(1), top());
    phone.key('9');
    assertEquals(line(1 + page()), top());
    phone.key('3');
    assertEquals(line(1), top());
    phone.key('7');
    assertEquals(Arrays.asList(line(LINES - 1)), phone.shown());
    phone.key('1');
    assertEquals(line(0), top());
  }

  /** Job 5: 4/6 move a '|' line (kept one line) and a picture sideways; elsewhere they change Settings.scrollDelay. */
  @Test
  public void sidewaysOnWideLineElseSpeed() throws Exception {
    phone.open();
    phone.keys("888888");
    assertEquals(WIDE, top());  // one line, not wrapped
    int left = x(WIDE);
    phone.key('6');
    assertEquals(left - 20, (int) x(WIDE));
    assertEquals(WIDE, top());
    phone.key('4');
    assertEquals(left, (int) x(WIDE));
    phone.key('8');
    assertEquals(line(7), top());  // the picture
    left = x(null);
    phone.key('6');
    assertEquals(left - 20, (int) x(null));
    phone.key('4');
    assertEquals(left, (int) x(null));
    assertEquals(3000, ((Number) Phone.setting(pkg, "scrollDelay")).intValue());

    phone.key('8');
    assertEquals(line(8), top());
    phone.key('4');
    assertEquals(3100, ((Number) Phone.setting(pkg, "scrollDelay")).intValue());  // slower
    phone.keys("66");
    assertEquals(2900, ((Number) Phone.setting(pkg, "scrollDelay")).intValue());  // faster
    Phone.setSetting(pkg, "scrollDelay", 100);
    phone.key('6');
    assertEquals(100, ((Number) Phone.setting(pkg, "scrollDelay")).intValue());
    Phone.setSetting(pkg, "scrollDelay", 65000);
    phone.key('4');
    assertEquals(65000, ((Number) Phone.setting(pkg, "scrollDelay")).intValue());
  }

  /** Job 10: back saves the line, the bookmarks and the layout in the chapter's record store. */
  @Test
  public void backSavesPositionBookmarksAndLayout() throws Exception {
    phone.open();
    phone.keys("888*48");
    phone.key(phone.backKey());
    phone.waitForScreen(javax.microedition.lcdui.List.class);
    assertEquals(Arrays.asList("Title One", "Title Two"), phone.shown());
    RecordStore store = RecordStore.openRecordStore("1", false);
    byte[] marks = null;
    byte[] layout = null;
    byte[] table = null;
    for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
      byte[] r = e.nextRecord();
      if (r.length == 20) {
        marks = r;
      } else if (r.length == 11) {
        layout = r;
      } else {
        table = r;
      }
    }
    store.closeRecordStore();
    assertEquals(4, marks[0] + (marks[1] << 8));  // slot 0: the line to resume at
    assertEquals(3, marks[8] + (marks[9] << 8));  // slot 4: the bookmark
    assertEquals(LINES, (layout[2] & 255) + ((layout[3] & 255) << 8));  // line count
    assertEquals(WIDE.length() + 1, table[6]);  // the '|' line, one line
  }
}
