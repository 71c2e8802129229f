/*
 * Checks, once per package in Phone.PACKAGES, that a freshly started MIDlet gets past its splash
 * to a list of the two shipped chapter titles, with the first one selected and the expected
 * commands present; each test starts from reset stores and settings and closes the MIDlet
 * afterwards.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Job 1: start, splash, then the chapter list. */
@RunWith(Parameterized.class)
public class StartTest {
  @Parameters(name = "{0}")
  public static Collection<Object> packages() {
    return Arrays.asList((Object[]) Phone.PACKAGES);
  }

  private final String pkg;
  private Phone phone;

  public StartTest(String pkg) {
    this.pkg = pkg;
  }

  @Before
  public void start() throws Exception {
    // Resetting first drops record stores and Settings values that an earlier test left behind.
    Phone.reset();
    phone = Phone.start(pkg);
  }

  @After
  public void close() {
    phone.close();
  }

  @Test
  public void splashThenChapterList() throws Exception {
    phone.pastSplash();
    List list = phone.waitForScreen(List.class);
    assertEquals(Arrays.asList("Chapter One: The Keeper", "Chapter Two: The Storm"), phone.shown());
    // containsAll rather than equality, so commands beyond these five do not fail the test.
    assertTrue(phone.commandLabels().containsAll(Arrays.asList("Open", "Exit", "Settings", "Help", "About")));
    assertEquals(0, list.getSelectedIndex());
  }
}
