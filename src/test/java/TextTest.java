/*
 * Checks the string bundles and MessagePanel's text layout. One test writes a temporary bundle l1
 * onto the test classpath, selects it through slot 2 and restores the default afterwards. The last
 * two tests check wrapping and paging on MessagePanel's static methods directly, with no screen
 * capture.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The string bundles, and wrapping and paging in MessagePanel. */
@RunWith(StartApp.Runner.class)
public class TextTest {
   @Before
   public void start() {
      StartApp.launch();
   }

   @Test
   public void stringsReadInAndOutOfOrderWithTheirTokens() {
      // Reading 172 again after 8, 11 and 31 shows that lookups out of order return the same text.
      assertEquals("High scores", ResourceLoader.getString(172));
      assertEquals("Back", ResourceLoader.getString(8));
      assertEquals("Cancel", ResourceLoader.getString(11));
      assertEquals("Please turn the device upright to play Block House.", ResourceLoader.loadString(31, new String[]{ResourceLoader.getString(1)}));
      assertEquals("High scores", ResourceLoader.getString(172));
   }

   /** Writes bundle l1 beside the test classes: strings 0, 1, 2, the rest empty. */
   private static File writeBundle(String... strings) throws Exception {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream bodyOut = new DataOutputStream(body);
      // writeUTF writes a two-byte length before the bytes, so "te_ST" takes 7 bytes and "Test" 6,
      // then 180 ints take 720. Each offset is therefore absolute from the file's start, beginning
      // at 733.
      int start = 7 + 6 + 180 * 4;
      int[] offsets = new int[180];
      for (int i = 0; i < 180; i++) {
         offsets[i] = start + bodyOut.size();
         // Ids past the given strings are written as empty strings.
         bodyOut.writeUTF(i < strings.length ? strings[i] : "");
      }
      // Placed beside robolectric.properties, which puts it on the test classpath under the name
      // l1.
      File file = new File(new File(TextTest.class.getResource("/robolectric.properties").toURI()).getParentFile(), "l1");
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
         out.writeUTF("te_ST");
         out.writeUTF("Test");
         for (int offset : offsets) {
            out.writeInt(offset);
         }
         body.writeTo(out);
      }
      return file;
   }

   @Test
   public void numberedTokensAndOnlyTheFirstOfEach() throws Exception {
      File bundle = writeBundle("%1U then %0U", "%U and %U", "%0U and %0U");
      try {
         // Slot 2 set to 1 makes init load bundle l1; finally resets it and reloads, so later
         // tests read the default bundle.
         RecordStorage.setIntSlot(2, 1);
         ResourceLoader.init();
         // %1U takes the second argument and %0U the first; a bare %U acts as %0U, and only the
         // first of each token is replaced, so a repeat stays literal.
         assertEquals("b then a", ResourceLoader.loadString(0, new String[]{"a", "b"}));
         assertEquals("a and %U", ResourceLoader.loadString(1, new String[]{"a"}));
         assertEquals("a and %0U", ResourceLoader.loadString(2, new String[]{"a", "b"}));
      } finally {
         bundle.delete();
         RecordStorage.setIntSlot(2, 0);
         ResourceLoader.init();
      }
   }

   @Test
   public void wrapsAtWidthAndAtLineMarks() {
      Font font = Font.getFont(32, 0, 16);
      String text = "one two three\\nfour";
      // One pixel wider than "one two" fits those words but not "three", and the line mark forces
      // the break before "four".
      assertArrayEquals(new String[]{"one two", "three", "four"}, MessagePanel.wrapText(text, font.stringWidth("one two") + 1, font));
   }

   @Test
   public void pagesTextTallerThanItsBox() {
      int linesPerPage = (200 - 48) / Font.getFont(32, 0, 16).getHeight();
      StringBuilder text = new StringBuilder("line");
      // Builds 2 × linesPerPage + 1 lines, which fill two pages and start a third.
      for (int i = 1; i < 2 * linesPerPage + 1; i++) {
         text.append("\\nline");
      }
      MessagePanel.showBox(20, 20, 200, 200, 255, 0, null);
      MessagePanel.showText(text.toString());
      assertFalse(MessagePanel.isAtEnd());
      MessagePanel.scroll(1);
      assertFalse(MessagePanel.isAtEnd());
      // Scrolling five pages from the second lands at the end, and one back leaves it.
      MessagePanel.scroll(5);
      assertTrue(MessagePanel.isAtEnd());
      MessagePanel.scroll(-1);
      assertFalse(MessagePanel.isAtEnd());
   }
}
