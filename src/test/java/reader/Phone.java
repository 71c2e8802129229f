package reader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a package's MIDlet (X.ML) in MicroEmulator without a window, as org.microemu.app.Headless does,
 * and acts on it as a user would: keys, commands, what the screen shows. The record stores live in
 * memory and are kept across starts until {@link #reset()}.
 */
public class Phone {
  public static final String[] PACKAGES = {"D", "E", "L", "M", "N", "O", "S", "T"};
  /**
   * Not final: reset() swaps in a new manager, which drops every record store.
   */
  private static MemoryRecordStoreManager store = new MemoryRecordStoreManager();
  /**
   * Indexed by the first character of the package name; 128 covers ASCII.
   */
  private static final Class<?>[] SETTINGS = new Class<?>[128];
  private static final List<Object[]> DEFAULTS = new ArrayList<>();

  public final String pkg;
  public final MIDlet midlet;

  private Phone(String pkg, MIDlet midlet) {
    this.pkg = pkg;
    this.midlet = midlet;
  }

  /** Forgets every record store, puts every package's Settings back to its defaults and the shipped book back. */
  public static void reset() throws Exception {
    store = new MemoryRecordStoreManager();
    book();
    // These are the values recorded when each Settings class was first looked up.
    for (Object[] d : DEFAULTS) {
      ((Field) d[0]).set(null, d[1]);
    }
  }

  /** The key that leaves the reader for the chapter list, and the one that opens the info form. */
  public int backKey() {
    return "D".equals(pkg) ? -4 : "M".equals(pkg) ? -20 : "S".equals(pkg) ? -6 : -7;
  }

  public int infoKey() {
    return "D".equals(pkg) ? -11 : "M".equals(pkg) ? -22 : "N".equals(pkg) ? -10 : -5;
  }

  /** The device profile a package's keys need, or null for the default device. */
  public static String device(String pkg) {
    return pkg.equals("D") ? "devices/siemens.xml" : pkg.equals("M") ? "devices/motorola.xml"
        : pkg.equals("N") ? "devices/nokia.xml" : null;
  }

  /** Starts pkg.ML as the emulator does and waits for its first screen. */
  public static Phone start(String pkg) throws Exception {
    // The first lookup of a package records its defaults; the MIDlet's start would overwrite them.
    // This fails if Settings has no field of this name.
    setting(pkg, "firstLetter");  // records the defaults before the MIDlet changes them
    Headless headless = new Headless();
    // Headless keeps its emulator in a private field.
    Common common = (Common) field(headless, "emulator");
    List<String> params = new ArrayList<>(Arrays.asList("--usesystemclassloader"));
    if (device(pkg) != null) {
      params.addAll(Arrays.asList("--device", device(pkg)));
    }
    params.add(pkg + ".ML");
    common.initParams(params, new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    store.init(common);
    common.setRecordStoreManager(store);
    // Without the profile the package's negative key codes would reach a device that does not map
    // them.
    if (device(pkg) != null && DeviceFactory.getDevice().getName().startsWith("Default")) {
      throw new AssertionError("device profile not loaded: " + device(pkg));
    }
    common.initMIDlet(true);
    final MIDlet m = MIDletBridge.getCurrentMIDlet();
    // Guards against a MIDlet left over from an earlier start.
    if (!m.getClass().getName().equals(pkg + ".ML")) {
      throw new AssertionError("started " + m.getClass().getName());
    }
    Phone phone = new Phone(pkg, m);
    phone.waitFor(() -> phone.screen() != null);
    return phone;
  }

  /** A chapter in the book format: 3-byte count, one byte per character, then the base-58 checksum. */
  public static byte[] chapter(String text) {
    // Characters outside ISO-8859-1 become '?'.
    byte[] data = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    int sum = 0;
    for (byte b : data) {
      sum += b & 255;
    }
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these three calls give the
    // length lowest byte first; lengths of 2^24 or more lose bits.
    out.write(data.length);
    out.write(data.length >> 8);
    out.write(data.length >> 16);
    out.write(data, 0, data.length);
    // The checksum is written lowest digit first, one letter from 'A' to 'A' + 57 per base-58
    // digit; a value of 0 writes no letters.
    for (int c = (sum ^ data.length ^ 0xDAC6C4A6) & 0x7FFFFFFF; c > 0; c /= 58) {
      out.write('A' + c % 58);
    }
    return out.toByteArray();
  }

  /**
   * Puts the given chapters (texts, or byte arrays as they are) in place of the shipped book, as
   * resources /1, /2, ... ahead of it on the class path; no chapters puts the shipped book back.
   * The shipped book has two chapters, so a test book that is to replace it has two or more.
   */
  public static void book(Object... chapters) throws Exception {
    // This is the root of the test class path, where the resources /1, /2, ... are found.
    java.io.File dir = new java.io.File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // Every numbered file is deleted before it is rewritten. The loop goes on past the new
    // chapters while deletes succeed, so leftovers from a longer book go too. It stops at the
    // first missing number past the new ones.
    for (int i = 1; new java.io.File(dir, "" + i).delete() || i <= chapters.length; i++) {
      if (i <= chapters.length) {
        Object c = chapters[i - 1];
        java.nio.file.Files.write(new java.io.File(dir, "" + i).toPath(),
            c instanceof byte[] ? (byte[]) c : chapter((String) c));
      }
    }
  }

  /** Reads the static field name of pkg.Settings. */
  public static Object setting(String pkg, String name) throws Exception {
    return settingsField(pkg, name).get(null);
  }

  /** Sets the static field name of pkg.Settings (numbers are converted to the field's type). */
  public static void setSetting(String pkg, String name, Object value) throws Exception {
    Field f = settingsField(pkg, name);
    if (value instanceof Number) {
      Number n = (Number) value;
      Class<?> t = f.getType();
      // Field.set only widens, so an Integer given for a byte, short or char field is narrowed
      // here first.
      value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
          : t == char.class ? (Object) (char) n.intValue() : (Object) n.intValue();
    }
    f.set(null, value);
  }

  /**
   * Synchronized because it fills the shared SETTINGS and DEFAULTS caches.
   */
  private static synchronized Field settingsField(String pkg, String name) throws Exception {
    Class<?> c = SETTINGS[pkg.charAt(0)];
    if (c == null) {
      SETTINGS[pkg.charAt(0)] = c = Class.forName(pkg + ".Settings");
      for (Field f : c.getDeclaredFields()) {
        f.setAccessible(true);
        // Defaults are recorded only once, at the first lookup of the class.
        DEFAULTS.add(new Object[] {f, f.get(null)});
      }
    }
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A field of any object, private ones too (looked up in its class and superclasses). */
  public static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // Once the top class has been searched, the last NoSuchFieldException is passed on.
        if (c.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  /** The text of UI string n, as the package's ML.Text gives it. */
  public String text(int n) throws Exception {
    return (String) midlet.getClass().getMethod("Text", int.class).invoke(null, n);
  }

  private DisplayAccess access() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  public Displayable screen() {
    DisplayAccess a = access();
    // Null while the MIDlet has no display access.
    return a == null ? null : a.getCurrent();
  }

  /** Whether the emulator has let the MIDlet go (it called notifyDestroyed). */
  public boolean destroyed() {
    return MIDletBridge.getMIDletContext(midlet) == null;
  }

  /** Presses and releases a key, then lets the MIDlet handle it. */
  public void key(int code) throws Exception {
    access().keyPressed(code);
    access().keyReleased(code);
    settle();
  }

  /** Presses the keys of a text such as "*3" in turn. */
  public void keys(String text) throws Exception {
    for (char c : text.toCharArray()) {
      // Digits, '*' and '#' as chars equal the MIDP key codes KEY_NUM0..KEY_NUM9, KEY_STAR and
      // KEY_POUND.
      key(c);
    }
  }

  /** Chooses the command labelled label on the current screen. */
  public void command(String label) throws Exception {
    Displayable d = screen();
    for (Command c : commands(d)) {
      if (c.getLabel().equals(label)) {
        access().commandAction(c, d);
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + describe(d));
  }

  @SuppressWarnings("unchecked")
  public static List<Command> commands(Displayable d) throws Exception {
    // getCommands is not public, so it is called through reflection; the copy is a snapshot the
    // caller can loop over.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return new ArrayList<>((Vector<Command>) m.invoke(d));
  }

  public List<String> commandLabels() throws Exception {
    List<String> labels = new ArrayList<>();
    for (Command c : commands(screen())) {
      labels.add(c.getLabel());
    }
    return labels;
  }

  /** Chooses Open on the chapter list and waits for the reader to show the laid-out text. */
  public Canvas open() throws Exception {
    command(text(1));
    // The loading string (text 8) must be gone, not just some text drawn.
    waitFor(() -> screen() instanceof Canvas && !shown().isEmpty() && !shown().contains(text(8)));
    return (Canvas) screen();
  }

  /** Waits up to 5 s for the condition. */
  public void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 10 ms and fails after 5 s, naming the current screen.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; screen: " + describe(screen()));
      }
      Thread.sleep(10);
    }
  }

  /** Waits for the events already queued to be handled. */
  public void settle() throws Exception {
    final boolean[] done = {false};
    // callSerially runs after the events already queued, so done turns true only once they are
    // handled; the array lets the lambda set it.
    javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> done[0] = true);
    waitFor(() -> done[0]);
    Thread.sleep(20);
  }

  /** Waits until the current screen is of the given class (or a subclass). */
  public <T> T waitForScreen(Class<T> type) throws Exception {
    waitFor(() -> type.isInstance(screen()));
    return type.cast(screen());
  }

  /** Leaves the splash with a key press and waits for the screen after it. */
  public void pastSplash() throws Exception {
    waitFor(() -> screen().getClass().getName().equals(pkg + ".Splash"));
    // Any key leaves the splash; 5 is used for every package.
    key(Canvas.KEY_NUM5);
    waitFor(() -> !screen().getClass().getName().equals(pkg + ".Splash"));
  }

  /** The strings drawn when the current Canvas paints, top to bottom; the rest of the screen as text. */
  public List<String> shown() throws Exception {
    Displayable d = screen();
    List<String> out = new ArrayList<>();
    if (d instanceof Canvas) {
      paint((Canvas) d, out);
    } else if (d instanceof Form) {
      for (int i = 0; i < ((Form) d).size(); i++) {
        Item it = ((Form) d).get(i);
        // An item with no label adds "null".
        out.add(it instanceof StringItem ? ((StringItem) it).getText() : String.valueOf(it.getLabel()));
      }
    } else if (d instanceof javax.microedition.lcdui.List) {
      javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
      for (int i = 0; i < l.size(); i++) {
        out.add(l.getString(i));
      }
    } else if (d instanceof TextBox) {
      out.add(((TextBox) d).getString());
    } else if (d instanceof Alert) {
      out.add(((Alert) d).getString());
    }
    return out;
  }

  /** Paints the canvas into an image of the screen's size and records the strings it draws. */
  public Image paint(Canvas canvas, final List<String> strings) throws Exception {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    final List<int[]> at = new ArrayList<>();
    Graphics g = new J2SEDisplayGraphics(((J2SEDisplayGraphics) image.getGraphics()).getGraphics(),
        (MutableImage) image) {
      public void drawString(String s, int x, int y, int anchor) {
        // Each string and its place are added together, so the two lists stay in step by index.
        synchronized (at) {
          strings.add(s);
          at.add(new int[] {y, x});
        }
        super.drawString(s, x, y, anchor);
      }
    };
    paintWith(canvas, g);
    // strings drawn in pieces on one line are joined, in the order of their places
    List<String> lines = new ArrayList<>();
    Integer[] order = new Integer[strings.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // Sorted by y, then by x; screen coordinates are small, so the subtraction cannot overflow.
    Arrays.sort(order, (a, b) -> at.get(a)[0] != at.get(b)[0] ? at.get(a)[0] - at.get(b)[0] : at.get(a)[1] - at.get(b)[1]);
    // MIN_VALUE makes the first string always start a new line.
    int lastY = Integer.MIN_VALUE;
    for (int i : order) {
      if (at.get(i)[0] == lastY) {
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) + strings.get(i));
      } else {
        lines.add(strings.get(i));
      }
      lastY = at.get(i)[0];
    }
    // The caller's list ends up with the joined lines, not the separate pieces.
    strings.clear();
    strings.addAll(lines);
    return image;
  }

  /** Calls the canvas's paint with g, as the emulator does, under the canvas's lock. */
  public static void paintWith(Canvas canvas, Graphics g) throws Exception {
    Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
    paint.setAccessible(true);
    // D paints into a Siemens ExtendedImage when it has one; here it paints straight into g instead
    Field buffer = null;
    for (Field f : canvas.getClass().getDeclaredFields()) {
      // Matched by class name, so these tests need no Siemens classes to compile.
      if (f.getType().getName().equals("com.siemens.mp.game.ExtendedImage")) {
        (buffer = f).setAccessible(true);
      }
    }
    Object saved = buffer == null ? null : buffer.get(canvas);
    // Under the canvas lock, code that also locks on the canvas never sees the buffer while it is
    // null.
    synchronized (canvas) {
      if (buffer != null) {
        buffer.set(canvas, null);
      }
      try {
        paint.invoke(canvas, g);
      } finally {
        if (buffer != null) {
          // The buffer is put back even when paint throws.
          buffer.set(canvas, saved);
        }
      }
    }
  }

  public static String describe(Displayable d) {
    if (d == null) {
      return "none";
    }
    return d.getClass().getName() + (d instanceof Screen ? " \"" + ((Screen) d).getTitle() + "\"" : "");
  }

  /** Ends the MIDlet as the emulator does when the phone closes it. */
  public void close() {
    try {
      // destroyApp is not called twice; any failure means the MIDlet has already ended.
      if (!destroyed()) {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.notifyDestroyed();
      }
    } catch (Throwable e) {
      // already gone
    }
  }
}
