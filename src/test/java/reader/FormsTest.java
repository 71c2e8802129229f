/*
 * Runs the passcode, settings form, help and about forms, and exit once for each package in
 * Phone.PACKAGES, against a book of a 60-line "Long" chapter and a one-line "Short" chapter. Each
 * test starts the MIDlet through Phone and drives its screens with commands and keys. It then
 * checks the settings Phone reads back, what the forms show, and the "$" record store the MIDlet
 * writes. Setup resets Phone and builds the book before each test, and close ends the phone only
 * if the test started one.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 2, 12, 13, 14: passcode, settings, help and about, exit. */
@RunWith(Parameterized.class)
public class FormsTest {
  /**
   * Each package name becomes one run of every test and appears in the test's name.
   */
  @Parameters(name = "{0}")
  public static Collection<Object> packages() {
    return Arrays.asList((Object[]) Phone.PACKAGES);
  }

  private final String pkg;
  private Phone phone;

  public FormsTest(String pkg) {
    this.pkg = pkg;
  }

  @Before
  public void reset() throws Exception {
    Phone.reset();
    // Sixty lines fill more than one screen, so the settings test can see a larger font show fewer
    // lines than the default one.
    StringBuilder lines = new StringBuilder("Long\n");
    for (int i = 1; i <= 60; i++) {
      lines.append("Line ").append(i).append('\n');
    }
    Phone.book(lines.toString(), "Short\nOne line.\n");
  }

  @After
  public void close() {
    if (phone != null) {
      phone.close();
    }
  }

  /**
   * Gets past the splash screen and returns the chapter list once it is on screen.
   */
  private List toList() throws Exception {
    phone.pastSplash();
    return phone.waitForScreen(List.class);
  }

  /**
   * Presses the package's own back key and waits until the chapter list is shown again.
   */
  private void leave() throws Exception {
    phone.key(phone.backKey());
    phone.waitForScreen(List.class);
  }

  /** Chooses Exit (Phone.command would wait on the display of the MIDlet it ends). */
  private void exit() throws Exception {
    // Calls commandAction straight on the display access for every command labelled text(5), then
    // polls until the MIDlet reports itself destroyed.
    Displayable d = phone.screen();
    for (Command c : Phone.commands(d)) {
      if (c.getLabel().equals(phone.text(5))) {
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction(c, d);
      }
    }
    phone.waitFor(phone::destroyed);
  }

  /** The "$" record store, as the MIDlet left it in the phone's record stores. */
  private RecordStore saved() throws Exception {
    // Reads Phone's private static record-store manager by reflection; passing false to
    // openRecordStore means the store must already exist, so this fails if the MIDlet never wrote
    // "$".
    java.lang.reflect.Field f = Phone.class.getDeclaredField("store");
    f.setAccessible(true);
    return ((MemoryRecordStoreManager) f.get(null)).openRecordStore("$", false);
  }

  private int i(String name) throws Exception {
    // A setting may be held as a Character; it is widened to its char code so every setting
    // compares as an int.
    Object v = Phone.setting(pkg, name);
    return v instanceof Character ? (Character) v : ((Number) v).intValue();
  }

  private ChoiceGroup group(Form form, String firstChoice) {
    // Returns the first ChoiceGroup whose first label matches; a missing group throws
    // AssertionError and fails the test.
    for (int n = 0; n < form.size(); n++) {
      Item it = form.get(n);
      if (it instanceof ChoiceGroup && ((ChoiceGroup) it).getString(0).equals(firstChoice)) {
        return (ChoiceGroup) it;
      }
    }
    throw new AssertionError("no choice " + firstChoice);
  }

  private java.util.List<String> choices(ChoiceGroup g) {
    java.util.List<String> s = new ArrayList<>();
    for (int n = 0; n < g.size(); n++) {
      // Each choice is marked by its selection, e.g. a group with the second of two choices set
      // gives [Off-, On+].
      s.add(g.getString(n) + (g.isSelected(n) ? "+" : "-"));
    }
    return s;
  }

  /** What the settings form shows: every choice with + or -, and every text field. */
  private String values(Form form) {
    StringBuilder s = new StringBuilder();
    for (int n = 0; n < form.size(); n++) {
      Item it = form.get(n);
      // Every item that is not a ChoiceGroup is taken to be a TextField; each value is followed by
      // a space, e.g. "[Off+, On-] 0 FFFFFF ".
      s.append(it instanceof ChoiceGroup ? choices((ChoiceGroup) it) : ((TextField) it).getString()).append(' ');
    }
    return s.toString();
  }

  @Test
  public void passcode() throws Exception {
    Phone.setSetting(pkg, "passcode", 1234);
    phone = Phone.start(pkg);
    phone.pastSplash();
    TextBox box = phone.waitForScreen(TextBox.class);
    assertEquals(phone.text(34), box.getTitle());
    for (String wrong : new String[] {"4321", "", "-"}) {
      box.setString(wrong);
      phone.command(phone.text(35));
      assertEquals(wrong, phone.text(36), phone.waitForScreen(Alert.class).getString());
      phone.command("OK");  // the alert's own dismiss command
      assertTrue(phone.waitForScreen(TextBox.class) == box);
    }
    exit();

    phone = Phone.start(pkg);
    phone.pastSplash();
    phone.waitForScreen(TextBox.class).setString("1234");
    phone.command(phone.text(35));
    assertEquals(Arrays.asList("Long", "Short"), phone.shown());
    assertTrue(phone.screen() instanceof List);
  }

  @Test
  public void settings() throws Exception {
    // These flags decide which choice groups and fields the form holds: O has no light choices, E,
    // N, O and T add Smooth, and only N has a level field.
    boolean lights = !pkg.equals("O"), smooth = "ENOT".contains(pkg), level = pkg.equals("N");
    phone = Phone.start(pkg);
    toList();
    phone.open();
    int small = phone.shown().size();
    leave();

    phone.command(phone.text(2));
    Form form = phone.waitForScreen(Form.class);
    assertEquals(phone.text(2), form.getTitle());
    java.util.List<String> auto = new ArrayList<>();
    if (lights) {
      auto.addAll(Arrays.asList("Light-", "Vibrate-"));
    }
    if (smooth) {
      auto.add("Smooth-");
    }
    // The default form, with its items in order: font size, style, the optional scroll group, the
    // on/off group, then text colour, background colour and, for N only, the level.
    assertEquals("[Smallest-, Small+, Medium-, Large-] [Bold-, Light on keys-] " + auto
        + " [Off+, On-] 0 FFFFFF " + (level ? "100 " : ""), values(form));
    group(form, "Smallest").setSelectedIndex(3, true);
    ChoiceGroup style = group(form, "Bold");
    style.setSelectedIndex(0, true);
    // O's "Light on keys" box does nothing (SPEC, left as it is)
    style.setSelectedIndex(1, lights);
    // Picks the group headed by the first optional choice and selects every entry in it.
    ChoiceGroup scroll = group(form, auto.get(0).replace("-", ""));
    for (int n = 0; n < scroll.size(); n++) {
      scroll.setSelectedIndex(n, true);
    }
    group(form, "Off").setSelectedIndex(1, true);
    ((TextField) form.get(4)).setString("800000");
    ((TextField) form.get(5)).setString("FFFFCC");
    if (level) {
      ((TextField) form.get(6)).setString("50");
    }
    String shown = values(form);
    phone.command(phone.text(7));
    phone.waitForScreen(List.class);
    // Expected stored values after Save, matched by index with names below.
    int[] set = {7, (lights ? 3 : 0), 1, lights ? 1 : 0, smooth ? 5 : 1, 0x800000, 0xFFFFCC, level ? 50 : 0};
    String[] names = {"fontStyle", "lightFlags", "hyphenation", "vibration", "readingFlags", "textColor", "backgroundColor", "deviceSetting"};
    for (int n = 0; n < names.length; n++) {
      assertEquals(names[n], set[n], i(names[n]));
    }

    // applied at the next chapter opened: a large font (fewer lines), the new background
    phone.open();
    assertTrue(phone.shown().size() < small);
    // Paints the reader offscreen and counts pixels of the new background; more than half must
    // have that colour.
    Image image = phone.paint((Canvas) phone.screen(), new ArrayList<>());
    int[] px = new int[image.getWidth() * image.getHeight()];
    image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    int back = 0;
    for (int p : px) {
      back += (p & 0xFFFFFF) == 0xFFFFCC ? 1 : 0;
    }
    assertTrue("background " + back + " of " + px.length, back > px.length / 2);
    leave();
    phone.close();

    // the next start takes them back from "$"
    Object[] defaults = {1, 0, 0, 0, 1, 0, 0xFFFFFF, level ? 100 : 0};
    for (int n = 0; n < names.length; n++) {
      // Overwrites the in-memory settings with defaults, so only values reloaded from "$" at the
      // next start can bring back the saved ones.
      Phone.setSetting(pkg, names[n], defaults[n]);
    }
    phone = Phone.start(pkg);
    toList();
    for (int n = 0; n < names.length; n++) {
      assertEquals(names[n], set[n], i(names[n]));
    }
    phone.command(phone.text(2));
    form = phone.waitForScreen(Form.class);
    // The reopened form must show exactly what it showed before Save.
    assertEquals(shown, values(form));

    // a colour that is not hex keeps the old colours
    ((TextField) form.get(4)).setString("XYZ");
    ((TextField) form.get(5)).setString("123456");
    phone.command(phone.text(7));
    phone.waitForScreen(List.class);
    assertEquals(0x800000, i("textColor"));
    assertEquals(0xFFFFCC, i("backgroundColor"));
  }

  @Test
  public void helpAndAbout() throws Exception {
    phone = Phone.start(pkg);
    List list = toList();
    // Pairs each menu command with the one line its form shows; the about text joins texts 40, a
    // trimmed 41 and 42.
    String[][] forms = {{phone.text(3), phone.text(43)},
        {phone.text(4), phone.text(40) + phone.text(41).trim() + phone.text(42)}};
    for (String[] f : forms) {
      phone.command(f[0]);
      assertEquals(f[0], phone.waitForScreen(Form.class).getTitle());
      assertEquals(Arrays.asList(f[1]), phone.shown());
      phone.command(phone.text(7));
      // Back must return to the same List instance, not a rebuilt one.
      assertTrue(phone.waitForScreen(List.class) == list);
    }
  }

  @Test
  public void exitSavesState() throws Exception {
    phone = Phone.start(pkg);
    // Selects the second chapter so that the saved state differs from a fresh start.
    toList().setSelectedIndex(1, true);
    phone.open();
    leave();
    phone.command(phone.text(2));
    group(phone.waitForScreen(Form.class), "Bold").setSelectedIndex(0, true);
    phone.command(phone.text(7));
    phone.waitForScreen(List.class);
    RecordStore rs = saved();
    // Replaces the first record with 15 zero bytes, so the check below passes only if exit writes
    // the state again.
    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), new byte[15], 0, 15);  // stale
    rs.closeRecordStore();

    exit();
    rs = saved();
    int t = i("scrollDelay"), b = i("backgroundColor"), r = i("textColor");
    // The record is 15 bytes: scrollDelay low byte first, six one-byte settings, a literal 1, then
    // background and text colours as three bytes each, lowest first (0xFFFFCC gives CC, FF, FF).
    byte[] expected = {(byte) t, (byte) (t >> 8), (byte) i("lightFlags"), (byte) i("hyphenation"), (byte) i("vibration"), (byte) i("fontStyle"),
        (byte) i("readingFlags"), (byte) i("deviceSetting"), 1, (byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) r, (byte) (r >> 8),
        (byte) (r >> 16)};
    assertEquals(5, i("fontStyle"));
    // Exactly one record means exit overwrote the record rather than adding a second.
    assertEquals(1, rs.getNumRecords());
    assertEquals(Arrays.toString(expected), Arrays.toString(rs.enumerateRecords(null, null, false).nextRecord()));
  }
}
