package N;

/**
 * The book's settings and the user interface strings. The reader canvas reads and writes the settings, ML and the
 * settings form change them, and "$" keeps them between runs.
 */
final class Settings {
  /** First and last letter of the alphabet that book bytes 192..255 map to. */
  static char firstLetter = '\u0410', lastLetter = '\u044F';
  /** Auto-scroll delay in ms per page (per screen in smooth mode), background and text colour. */
  static int scrollDelay = 3000, backgroundColor = 0xFFFFFF, textColor = 0x000000;
  /** Bits 0-3 top margin, 8-11 side margin, 16-19 extra line spacing. */
  static int margins = 0x0202;
  /** Passcode, 0 for none. */
  static int passcode = 0;
  /** Hyphenation, font (bits 0-1 size, bit 2 bold), reading flags, light flags, vibration. */
  static byte hyphenation = 0, fontStyle = 1, readingFlags = 1, lightFlags = 0, vibration = 0;
  /** Device dependent: light level, extra screen height or full screen. */
  static short deviceSetting = 100;
  /** The user interface strings, each ending in '|'. */
  static String texts =
    "Contents|Open|Settings|Help|About|Exit|Find|Back|Loading...|The book file is damaged.\n|"
    + "|Not found|Info|Time: |\nLine: |%)\nLines: |Next||Font size|Smallest|Small|Medium|Large|"
    + "Bold|Light on keys|Auto-scroll|Light|Vibrate|Smooth|Hyphenation|Off|On|"
    + "Text and background colour|Light level|Passcode|OK|Wrong passcode| chars)\nTime left: |"
    + "Not enough memory to open the book.\n||Book reader | 1.0 |\n"
    + "Reads the book packed into this program.|"
    + "2/8: line up/down\n3/9: page up/down\n1/7: start/end\n5: auto-scroll\n"
    + "4/6: slower/faster, or sideways\n* digit: set bookmark\n# digit: go to bookmark\n"
    + "0: find\n# 0: find next|";
}
