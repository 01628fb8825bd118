/*
 * Checks that TrailInputStream treats every file in a directory whose name starts with a prefix as
 * one continuous stream. Reads, skips and jumps move across file boundaries, while per-file and
 * whole-stream positions are tracked separately.
 */
package oracle.goldengate.trail.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrailInputStreamTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Each byte is the start value plus its offset, so a byte read back shows which file and offset
   * the stream is at.
   */
  private void write(String name, int size, int value) throws IOException {
    FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), name));
    for (int i = 0; i < size; i++) {
      out.write(value + i);
    }
    out.close();
  }

  @Test
  public void treatsTrailFilesAsOneStream() throws IOException {
    write("tr000000", 10, 0);
    write("tr000001", 6, 100);
    // "other" lacks the "tr" prefix, so the full size is 10 + 6 = 16.
    write("other", 3, 0);
    TrailInputStream in = new TrailInputStream(dir.getRoot().getPath(), "tr");
    assertEquals("tr000000", in.getFileName());
    assertEquals(16, in.getFullSize());
    assertEquals(10, in.getCurrentSize());

    byte[] b = new byte[8];
    assertEquals(8, in.read(b));
    assertEquals(8, in.getPosition());
    // From offset 8 of the 10-byte first file, a skip of 4 uses the last 2 bytes and lands 2 bytes
    // into tr000001, full position 10 + 2 = 12.
    assertEquals(4, in.skip(4));
    assertEquals("tr000001", in.getFileName());
    assertEquals(2, in.getPosition());
    assertEquals(12, in.getFullPosition());
    assertEquals(102, in.read());
    // The read left the stream at full position 13, so stepping back 5 lands at 8 in the first
    // file.
    assertEquals(-5, in.skip(-5));
    assertEquals("tr000000", in.getFileName());
    assertEquals(8, in.getPosition());

    in.gotoLast();
    assertEquals("tr000001", in.getFileName());
    assertEquals(6, in.getPosition());
    assertEquals(-1, in.read(b));
    in.gotoFirst();
    assertEquals("tr000000", in.getFileName());
    assertEquals(0, in.getPosition());
    // A backward skip at the very start moves nothing and reports 0.
    assertEquals(0, in.skip(-1));

    in.gotoFileAndPosition("tr000001", 3);
    // Only 3 bytes remain for the 8-byte buffer, so the read returns -1 and the position stays at
    // 3.
    assertEquals(-1, in.read(b));
    assertEquals(3, in.getPosition());
    in.gotoFileAndPosition("tr000001", 5);
    assertEquals(105, in.read());
    try {
      in.gotoFileAndPosition("tr000009", 0);
      fail();
    } catch (IOException e) {
      assertEquals("File Not Found: tr000009", e.getMessage());
    }
    in.close();
  }
}
