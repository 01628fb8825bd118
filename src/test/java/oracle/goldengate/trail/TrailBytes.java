package oracle.goldengate.trail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds trail records for the tests, laid out as TrailUtil reads them: a begin token, a header
 * holding the table path, a data block of columns and an end token.
 */
public class TrailBytes {

  /** IO time of the records; each logical record adds its own seconds to it. */
  static final long BASE_MILLIS = 1767225600000L;

  /** A column of the data block: its index, its length and its value. */
  static byte[] column(int index, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeShort(out, index);
    writeShort(out, value.length);
    out.write(value, 0, value.length);
    return out.toByteArray();
  }

  /** A number column value: two indicator bytes, then eight bytes big-endian. */
  public static byte[] number(long value) {
    byte[] bytes = new byte[10];
    for (int i = 0; i < 8; i++) {
      bytes[9 - i] = (byte) (value >>> (8 * i));
    }
    return bytes;
  }

  /** A variable string column value: two indicator bytes, the length, then the characters. */
  static byte[] varchar(String value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeShort(out, 0);
    writeShort(out, value.length());
    out.write(value.getBytes(), 0, value.length());
    return out.toByteArray();
  }

  /**
   * One record portion. Portions of one logical record share the second, which with the other
   * audit fields identifies the record.
   */
  static byte[] record(int ioType, char beforeAfter, int txInd, int second, String table,
      byte[]... columns) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for (int i = 0; i < columns.length; i++) {
      data.write(columns[i], 0, columns[i].length);
    }
    byte[] header = new byte[35 + table.length()];
    header[3] = (byte) beforeAfter;
    header[6] = (byte) ioType;
    long julian = (BASE_MILLIS + second * 1000L + 2440588L * 86400000L - 43200000L) * 1000L;
    for (int i = 0; i < 8; i++) {
      header[15 - i] = (byte) (julian >>> (8 * i));
    }
    header[28] = (byte) txInd;
    header[29] = 'R';
    System.arraycopy(table.getBytes(), 0, header, 34, table.length());
    int len = 16 + header.length + data.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    token(out, 'G', len);
    token(out, 'H', header.length);
    out.write(header, 0, header.length);
    token(out, 'D', data.size());
    out.write(data.toByteArray(), 0, data.size());
    token(out, 'Z', len);
    return out.toByteArray();
  }

  /** Appends the records to the file. */
  static void append(File file, byte[]... records) throws IOException {
    FileOutputStream out = new FileOutputStream(file, true);
    for (int i = 0; i < records.length; i++) {
      out.write(records[i]);
    }
    out.close();
  }

  private static void token(ByteArrayOutputStream out, char id, int len) {
    out.write(id);
    out.write(0);
    writeShort(out, len);
  }

  private static void writeShort(ByteArrayOutputStream out, int value) {
    out.write(value >>> 8);
    out.write(value);
  }
}
