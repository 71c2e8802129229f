package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Job 6: auto-scroll (5), page by page and, in E, N, O and T, smoothly by pixels. */
@RunWith(Parameterized.class)
public class AutoScrollTest {
  @Parameters(name = "{0}")
  public static Collection<Object> packages() {
    return Arrays.asList((Object[]) Phone.PACKAGES);
  }

  /** What each package's stand-ins print: light on during auto-scroll, light off on '*' '*', vibration. */
  private static final String[][] CALLS = {
      {"D", "Light.setLightOn()", "Light.setLightOff()", "Vibrator.triggerVibrator(30)"},
      {"L", "BackLight.on(30000)", "BackLight.off()", "Vibration.start(0, 75)"},
      {"M", "Lighting.backlightOn()", "Lighting.backlightOff()", "Vibrator.vibrateFor(75)"},
      {"N", "DeviceControl.setLights(0, 100)", "DeviceControl.setLights(0, 0)", "DeviceControl.startVibra(100, 20)"},
      {"S", "LCDLight.on(30000)", "LCDLight.off()", "Vibration.start(100, 20)"},
      // T lights through Display.flashBacklight, which MicroEmulator ignores; its vibrate reaches the device
      {"T", null, null, "Display.vibrate(30)"},
      // E plays /Audio/*.imy, but MicroEmulator makes no player for audio/imelody; O has neither
  };

  /** MicroEmulator's device ignores Display.vibrate; this one prints the call as the stand-ins do. */
  public static class Vibrating extends J2SEDevice {
    public boolean vibrate(int duration) {
      System.out.println("Display.vibrate(" + duration + ")");
      return true;
    }
  }

  private final String pkg;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final PrintStream console = System.out;
  private Phone phone;
  private Canvas reader;

  public AutoScrollTest(String pkg) {
    this.pkg = pkg;
  }

  private static String chapter(String title, String line) {
    StringBuilder s = new StringBuilder(title + "\n");
    // 300 lines per chapter give auto-scroll many pages to turn.
    for (int i = 1; i <= 300; i++) {
      s.append(line.replace("#", "" + i)).append('\n');
    }
    return s.toString();
  }

  @Before
  public void start() throws Exception {
    Phone.reset();
    Phone.book(chapter("One", "Line #"), chapter("Two", "More #"));
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void close() throws Exception {
    System.setOut(console);
    if (phone == null) {
      return;
    }
    // Closing runs on its own thread so a frozen reader fails after 5 s instead of hanging the
    // whole run.
    Thread closing = new Thread(phone::close);
    closing.start();
    closing.join(5000);
    if (closing.isAlive()) {  // the reader froze: its worker waits for a repaint, which interrupting ends
      for (Field f : reader.getClass().getDeclaredFields()) {
        if (f.getType() == Thread.class) {
          f.setAccessible(true);
          ((Thread) f.get(reader)).interrupt();
        }
      }
      // No timeout here: the interrupt is expected to free the worker.
      closing.join();
    }
  }

  private boolean smooth() {
    return "ENOT".contains(pkg);
  }

  /** Starts the MIDlet if needed, sets the given Settings fields (name, value, ...) and opens chapter n (0-based). */
  private void open(int n, Object... settings) throws Exception {
    if (phone == null) {
      phone = Phone.start(pkg);
      // the emulator's device, copied into one that shows vibrate
      J2SEDevice device = (J2SEDevice) DeviceFactory.getDevice();
      Vibrating vibrating = new Vibrating();
      // Walks up to Object so every instance field of the emulator's device, including those
      // J2SEDevice inherits, is copied; statics are shared and skipped.
      for (Class<?> c = J2SEDevice.class; c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (!Modifier.isStatic(f.getModifiers())) {
            f.setAccessible(true);
            f.set(vibrating, f.get(device));
          }
        }
      }
      // Only the first open swaps the device, so later opens in the same test keep Vibrating.
      DeviceFactory.setDevice(vibrating);
      phone.pastSplash();
    }
    for (int i = 0; i < settings.length; i += 2) {
      Phone.setSetting(pkg, (String) settings[i], settings[i + 1]);
    }
    phone.waitForScreen(List.class).setSelectedIndex(n, true);
    reader = phone.open();
  }

  private Object field(String name) throws Exception {
    return Phone.field(phone.screen(), name);
  }

  /** The reader's top line: its index (line), or the number the test chapter's top line shows (top). */
  private int line() throws Exception {
    // The top-line field has a different name in D and T.
    return (Integer) field(pkg.equals("D") ? "line" : pkg.equals("T") ? "pageIndex" : "lineIndex");
  }

  private int top() throws Exception {
    String s = phone.shown().get(0);
    // A line such as "More 37" gives 37. A title or any other line gives 0.
    return s.matches("\\w+ \\d+") ? Integer.parseInt(s.replaceAll("\\D", "")) : 0;
  }

  private int pixels() throws Exception {
    return (Integer) field(pkg.equals("E") ? "scrollTick" : "scrollPixels");
  }

  private boolean scrolling() throws Exception {
    return (Byte) field("autoScroll") != 0;
  }

  private boolean waiting() throws Exception {
    return (Boolean) field("waiting");
  }

  /** The key or command that turns the next page at once during auto-scroll. */
  private void nextPageNow() throws Exception {
    if ("DMN".contains(pkg)) {
      // D, M and N take a key code. The others use the command labelled with interface string 16.
      phone.key(pkg.equals("D") ? -1 : pkg.equals("M") ? -21 : -6);
    } else {
      phone.command(phone.text(16));
    }
  }

  private String[] calls() {
    for (String[] c : CALLS) {
      if (c[0].equals(pkg)) {
        return c;
      }
    }
    // An unlisted package gets an all-null row, so assertPrinted checks nothing.
    return new String[4];
  }

  private void assertPrinted(String call) {
    if (call != null) {
      // The line separator makes the match end at the call, so a call with a longer argument does
      // not count.
      assertTrue(call + " in " + out, out.toString().contains(call + System.lineSeparator()));
    }
  }

  @Test
  public void pagesTurnUntilAKeyStopsThem() throws Exception {
    // A 200 ms delay turns pages within waitFor. The light and vibration flags make the light-on
    // and vibrate calls print.
    open(0, "scrollDelay", 200, "lightFlags", 1, "vibration", 1);
    phone.key('5');
    final int first = top();
    // The title line reads as 0, so any top above 0 shows the immediate page turn.
    assertTrue("5 turns a page at once", first > 0);
    phone.waitFor(() -> top() > first);
    assertPrinted(calls()[1]);
    assertPrinted(calls()[3]);
    phone.key('8');
    phone.waitFor(() -> !waiting());
    assertFalse(scrolling());

    // with a long delay the next page comes only from the "next page now" key or command
    Phone.setSetting(pkg, "scrollDelay", 60000);
    phone.key('5');
    phone.waitFor(() -> waiting());
    final int now = top();
    nextPageNow();
    phone.waitFor(() -> top() > now && waiting());

    // any other key stops it and wakes the worker at once
    phone.key('8');
    phone.waitFor(() -> !waiting());
    assertFalse(scrolling());

    // '*' '*' stops it too and turns the light off
    phone.key('5');
    assertTrue(scrolling());
    phone.keys("**");
    // The flag clears at once, while the worker wakes later.
    assertFalse(scrolling());
    phone.waitFor(() -> !waiting());
    assertPrinted(calls()[2]);
  }

  @Test
  public void smoothScrollKeepsMovingAtTheShortestDelay() throws Exception {
    assumeTrue(smooth());
    open(0, "readingFlags", 1 | 4, "scrollDelay", 200);
    phone.key('5');
    phone.key('6');
    // Pressing 6 at 200 ms is expected to leave 100 as the shortest delay.
    assertEquals(100, Phone.setting(pkg, "scrollDelay"));
    phone.waitFor(() -> pixels() > 0);
    final int from = line();
    // Three more lines show scrolling continues at that delay.
    phone.waitFor(() -> line() >= from + 3);
    assertTrue(scrolling());
  }

  @Test
  public void smoothScrollCoversTheWholeScreen() throws Exception {
    assumeTrue(smooth());
    open(0, "readingFlags", 1 | 4, "scrollDelay", 3000, "backgroundColor", 0x00FF00);
    phone.key('5');
    final int from = line();
    final int[] rgb = new int[1];
    phone.waitFor(() -> {
      Image image = phone.paint(reader, new ArrayList<>());
      // Only the bottom-left pixel is read, and alpha is masked off. It is checked on every poll,
      // so any unpainted strip during a smooth step fails at once.
      image.getRGB(rgb, 0, 1, 0, image.getHeight() - 1, 1, 1);
      assertEquals("bottom left at " + pixels() + " px", 0x00FF00, rgb[0] & 0xFFFFFF);
      return line() >= from + 4;
    });
  }

  /** Dark pixels the reader shows now, left of its scroll bar. */
  private int ink() throws Exception {
    Image image = phone.paint(reader, new ArrayList<>());
    // The rightmost 4 columns are left out so the scroll bar is never counted.
    int w = image.getWidth() - 4, h = image.getHeight(), dark = 0;
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int p : rgb) {
      // A pixel is dark when its R+G+B is below 384, about half of 765: black text (0) counts and
      // a white background (765) does not.
      dark += ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) < 384 ? 1 : 0;
    }
    return dark;
  }

  @Test
  public void smoothScrollRestartsFromTheCurrentText() throws Exception {
    assumeTrue(smooth());
    Phone.book(chapter("WWWW", "WWWWWWWWWW"), chapter(".", "."));
    open(0, "readingFlags", 1 | 4, "scrollDelay", 3000);
    int full = ink();
    phone.key('5');
    phone.waitFor(() -> pixels() > 0);
    phone.key('5');
    phone.key(phone.backKey());
    open(1, "scrollDelay", 65000);  // slow enough that nothing is redrawn before the look
    phone.key('5');
    int dots = ink();
    // The dot chapter must show under a quarter of the W chapter's ink; W text left over from
    // before the restart would fail this.
    assertTrue("chapter 1 showed " + full + " dark pixels, chapter 2 " + dots, dots * 4 < full);
  }

  @Test
  public void leavingTheChapterWhileItScrollsDoesNotFreeze() throws Exception {
    // Each round reopens the chapter, giving the wait between threads three chances to show.
    for (int round = 0; round < 3; round++) {
      open(0, "scrollDelay", 100);
      phone.keys("15");
      // the event thread is kept busy over a page turn, as a slow screen would, with Back queued behind
      Display.getDisplay(phone.midlet).callSerially(() -> {
        try {
          Thread.sleep(150);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      });
      phone.key(phone.backKey());  // times out if the event thread and the worker wait on each other
      phone.waitForScreen(List.class);
    }
  }
}
