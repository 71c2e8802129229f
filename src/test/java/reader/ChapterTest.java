package reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Jobs 11, 15, 16 in every package; job 17 and D's bitmap font and double buffer. */
@RunWith(Enclosed.class)
public class ChapterTest {
  static final int GREEN = 0x00FF00, RED = 0xFF0000;
  /** The test-classes folder: resources there come ahead of the shipped ones. */
  static final File DIR = new File("test-classes");

  /** Starting, opening the first chapter, test files, and reading pixels. */
  abstract static class Base {
    String pkg;
    Phone phone;
    final List<File> made = new ArrayList<>();

    @Before
    public void reset() throws Exception {
      Phone.reset();
    }

    @After
    public void close() throws Exception {
      if (phone != null) {
        phone.close();
      }
      for (File f : made) {
        f.delete();
      }
      Phone.book();
    }

    /** Starts the package, opens the first chapter and waits until it is laid out. */
    Canvas open(String field) throws Exception {
      phone = Phone.start(pkg);
      phone.pastSplash();
      phone.command("Open");
      Canvas reader = phone.waitForScreen(Canvas.class);
      phone.waitFor(() -> ((Number) Phone.field(reader, field)).intValue() == 0 && phone.screen() == reader);
      return reader;
    }

    /** Writes a file that is deleted after the test. */
    void make(File f, byte[] data) throws Exception {
      f.getAbsoluteFile().getParentFile().mkdirs();
      Files.write(f.toPath(), data);
      made.add(f);
    }

    /** A solid PNG of the given size and colour. */
    static byte[] png(int w, int h, int rgb) throws Exception {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w * h; i++) {
        img.setRGB(i % w, i / w, rgb);
      }
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    }

    /** The RGB pixels of a part of an image. */
    static int[] pixels(Image image, int x, int y, int w, int h) {
      int[] px = new int[w * h];
      image.getRGB(px, 0, w, x, y, w, h);
      for (int i = 0; i < px.length; i++) {
        px[i] &= 0xFFFFFF;
      }
      return px;
    }

    /** How many pixels of colour rgb an image has in columns x..x+w-1. */
    static int count(Image image, int rgb, int x, int w) {
      int n = 0;
      for (int p : pixels(image, x, 0, w, image.getHeight())) {
        n += p == rgb ? 1 : 0;
      }
      return n;
    }
  }

  /** The jobs every package has. */
  @RunWith(Parameterized.class)
  public static class Every extends Base {
    @Parameters(name = "{0}")
    public static Collection<Object> packages() {
      return Arrays.asList((Object[]) Phone.PACKAGES);
    }

    public Every(String pkg) {
      this.pkg = pkg;
    }

    /** The name of the field that is 0 once the reader shows its text. */
    String loaded() {
      return "DS".contains(pkg) ? "progress" : pkg.equals("N") ? "state" : pkg.equals("T") ? "loadState" : "mode";
    }

    /** Job 11: with Settings.readingFlags & 1, going past the end opens the next chapter; past the last one the MIDlet ends. */
    @Test
    public void nextChapterAtTheEndThenExit() throws Exception {
      Object[] book = new Object[3];
      for (int i = 0; i < book.length; i++) {
        book[i] = "Chapter " + i + "\nText " + i + ".\n";
      }
      Phone.book(book);
      Phone.setSetting(pkg, "readingFlags", 1);
      open(loaded());
      for (int i = 1; i < book.length; i++) {
        phone.keys("78");
        List<String> next = Arrays.asList("Chapter " + i, "Text " + i + ".");
        phone.waitFor(() -> phone.shown().equals(next));
      }
      phone.key('7');
      MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed('8');
      phone.waitFor(() -> phone.destroyed());
    }

    /** Job 15: a picture line draws the picture it names, here with its marker on the last character of D's first page. */
    @Test
    public void pictureIsDrawn() throws Exception {
      make(new File(DIR, "pic.png"), png(6, 5, GREEN));
      String line = "\u0001\u0005\u0006pic.png";
      while (line.length() < 30) {
        line += " ";
      }
      // two '|' lines of one screen line each put the marker on character 255
      String before = "Picture\n" + ReadingTest.digits(123) + "\n" + ReadingTest.digits(122) + "\n";
      assertEquals(255, before.length());
      Phone.book(before + line + "After the picture.\n", "Two\nText.\n");
      Canvas reader = open(loaded());
      assertEquals(30, count(phone.paint(reader, new ArrayList<>()), GREEN, 0, reader.getWidth()));
    }

    /** Job 16: a checksum that doesn't match shows Text(9), and the one-line text paints (L, M, N, O, T divided by 0). */
    @Test
    public void damagedChapterShowsTheMessage() throws Exception {
      byte[] bad = Phone.chapter("Damaged\nSome text.\n");
      bad[bad.length - 1]++;
      Phone.book(bad, "Two\nText.\n");
      open(loaded());
      assertEquals(Arrays.asList(phone.text(9).trim()), phone.shown());
    }
  }

  /** D only: chapters from files, the bitmap font, the Siemens double buffer. */
  public static class Siemens extends Base {
    {
      pkg = "D";
    }

    /** Job 17: with Settings.readingFlags & 2 the list and the chapters come from the files "1", "2" (here the shipped book). */
    @Test
    public void chaptersFromFiles() throws Exception {
      byte[] one = Files.readAllBytes(new File("classes/1").toPath());
      make(new File("1"), one);
      make(new File("2"), Files.readAllBytes(new File("classes/2").toPath()));
      Phone.book("Resource one\nText.\n", "Resource two\nText.\n");
      Phone.setSetting(pkg, "readingFlags", 3);
      phone = Phone.start(pkg);
      phone.pastSplash();
      assertEquals(Arrays.asList("Chapter One: The Keeper", "Chapter Two: The Storm"), phone.shown());
      open("progress");
      phone.key('7');
      // the end of the chapter, read past the first 1024-byte window and with its checksum right
      String text = new String(one, 3, (one[0] & 255) + ((one[1] & 255) << 8), "ISO-8859-1").trim();
      List<String> shown = phone.shown();
      assertTrue(shown.toString(), text.endsWith(shown.get(shown.size() - 1)));
    }

    /** Issue 3 point 3: with a bitmap font and no side margin, the glyph at x = 0 is drawn. */
    @Test
    public void bitmapFontDrawsTheFirstLetter() throws Exception {
      // a strip of 194 glyphs, 3 pixels wide each, in 5 rows starting at glyphs 0, 44, 84, 127, 155
      byte[] widths = new byte[194];
      Arrays.fill(widths, (byte) 3);
      make(new File(DIR, "Images/Font1.width"), widths);
      make(new File(DIR, "Images/Font1.png"), png(44 * 3, 5 * 8, RED));
      Phone.setSetting(pkg, "margins", 0x0002);
      Phone.book("Title\nText.\n", "Two\nText.\n");
      Canvas reader = open("progress");
      assertEquals(2 * 3 * 8, count(phone.paint(reader, new ArrayList<>()), RED, 0, 3));
    }

    /** Issue 3 point 4: D paints into its ExtendedImage and the blit puts it on the emulator's display. */
    @Test
    public void doubleBufferReachesTheScreen() throws Exception {
      Canvas reader = open("progress");
      assertTrue(Phone.field(reader, "buffer") != null);
      J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      Image screen = display.getDisplayImage();
      javax.microedition.lcdui.Graphics g = screen.getGraphics();
      g.setColor(GREEN);
      g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
      reader.repaint();
      phone.settle();
      Rectangle at = display.getDisplayPaintable();
      int w = reader.getWidth(), h = reader.getHeight();
      int[] painted = pixels(phone.paint(reader, new ArrayList<>()), 0, 0, w, h);
      assertArrayEquals(painted, pixels(screen, at.x, at.y, w, h));
      assertTrue(count(screen, 0, 0, w) > 100);
    }
  }
}
