/*
 * Stand-in for the vendor driver's BLOB value (oracle.sql.BLOB), written only from how this
 * project uses it: a row is inserted with EMPTY_BLOB(), selected FOR UPDATE, read with
 * (BLOB) rs.getBlob(1), filled with setBytes and bound back with setBlob in an UPDATE; readers
 * use getLength and getBinaryStream. This stand-in holds the bytes in memory: result sets of the
 * stand-in driver return a copy of the column's bytes, and binding it with setBlob (or
 * setObject) writes those bytes to the column.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob
{
  private byte[] p_bytes;
  private int p_length;

  /** An empty BLOB. */
  public BLOB()
  {
    this(new byte[0]);
  }

  /** A BLOB holding a copy of bytes (null gives an empty one). */
  public BLOB(byte[] bytes)
  {
    p_bytes = (bytes == null) ? new byte[0] : bytes.clone();
    p_length = p_bytes.length;
  }

  public long length()
  {
    return p_length;
  }

  /** Same as length(), as the vendor class names it. */
  public long getLength()
  {
    return p_length;
  }

  public byte[] getBytes(long pos, int length) throws SQLException
  {
    int from = checkPos(pos);
    int to = Math.min(p_length, from + Math.max(0, length));
    return Arrays.copyOfRange(p_bytes, from, to);
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream(p_bytes, 0, p_length);
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    int from = checkPos(start);
    outer:
    for (int i = from; i + pattern.length <= p_length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
        if (p_bytes[i + j] != pattern[j])
          continue outer;
      return i + 1;
    }
    return -1;
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    return position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    int from = checkPos(pos);
    ensure(from + len);
    System.arraycopy(bytes, offset, p_bytes, from, len);
    p_length = Math.max(p_length, from + len);
    return len;
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    final int[] at = {checkPos(pos)};
    return new OutputStream()
    {
      public void write(int b)
      {
        ensure(at[0] + 1);
        p_bytes[at[0]++] = (byte) b;
        p_length = Math.max(p_length, at[0]);
      }
    };
  }

  public void truncate(long len) throws SQLException
  {
    if (len < 0 || len > p_length)
      throw new SQLException("Invalid BLOB length: " + len);
    p_length = (int) len;
  }

  public void free()
  {
  }

  /** Nothing to release in this stand-in. */
  public void close()
  {
  }

  /** The current content. */
  public byte[] toBytes()
  {
    return Arrays.copyOf(p_bytes, p_length);
  }

  private int checkPos(long pos) throws SQLException
  {
    if (pos < 1 || pos > (long) p_length + 1)
      throw new SQLException("Invalid BLOB position: " + pos);
    return (int) (pos - 1);
  }

  private void ensure(int size)
  {
    if (size > p_bytes.length)
      p_bytes = Arrays.copyOf(p_bytes, Math.max(size, 2 * p_bytes.length));
  }
}
