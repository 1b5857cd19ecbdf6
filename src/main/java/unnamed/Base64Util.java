package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Immutable sequence of bytes.
 */
public final class Base64Util {

  /**
   * Every constructor caller passes a fresh array that no one else writes, except Output, whose
   * buffer stays shared with its coded output.
   */
  private final byte[] bytes;

  private Base64Util(byte[] bytes) {
    this.bytes = bytes;
  }
  /**
   * Gives the byte at the given index.
   *
   * @throws IndexOutOfBoundsException {@code index} is negative or >= size()
   */
  public byte byteAt(int index) {
    return bytes[index];
  }

  /** Return the number of bytes. */
  public int size() {
    return bytes.length;
  }

  /**
   * Copies the specified range of a given {@code byte[]}.
   */
  public static Base64Util copyFrom(byte[] bytes, int offset, int size) {
    // Copying detaches this instance from the caller's array, so later writes there do not change
    // it. A negative offset or size, or a range past the end, throws.
    byte[] copy = new byte[size];
    System.arraycopy(bytes, offset, copy, 0, size);
    return new Base64Util(copy);
  }

  /** Copies a given {@code byte[]}. */
  public static Base64Util copyFrom(byte[] bytes) {
    return copyFrom(bytes, 0, bytes.length);
  }

  /**
   * Encodes the given {@link String} as UTF-8.
   */
  public static Base64Util copyFromUtf8(String text) {
    try {
      return new Base64Util(text.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not reached in practice.
      throw new RuntimeException("UTF-8 not supported?", e);
    }
  }

  /**
   * Copies {@code size} bytes, starting at {@code sourceOffset}, into the given byte array
   * at {@code targetOffset}.
   *
   * @param target target array to copy bytes into
   * @param sourceOffset offset to begin copying input from
   * @param targetOffset offset to begin copying output to
   * @param size number of bytes to copy
   */
  public void copyTo(byte[] target, int sourceOffset, int targetOffset, int size) {
    System.arraycopy(bytes, sourceOffset, target, targetOffset, size);
  }

  /** Copies the bytes to a new {@code byte[]}. */
  public byte[] toByteArray() {
    // Returns a copy so callers cannot alter this instance.
    final int size = bytes.length;
    byte[] result = new byte[size];
    System.arraycopy(bytes, 0, result, 0, size);
    return result;
  }

  /**
   * Decodes the bytes as UTF-8.
   *
   * @return the string representation of these bytes
   */
  public String toStringUtf8() {
    try {
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 not supported?", e);
    }
  }

  /**
   * Returns <tt>true</tt> if and only if both objects have exactly the
   * same bytes.
   *
   * @param o Object to be compared for equality with this one.
   * @return <tt>true</tt> if the specified Object is equal to this one.
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Base64Util)) {
      return false;
    }

    Base64Util other = (Base64Util) o;
    final int size = bytes.length;
    if (size != other.bytes.length) {
      return false;
    }

    final byte[] thisBuf = bytes;
    final byte[] thatBuf = other.bytes;
    for (int i = 0; i < size; ++i) {
      if (thisBuf[i] != thatBuf[i]) {
        return false;
      }
    }
    return true;
  }
  // Cached hash code; 0 means not yet computed.
  private volatile int hash = 0;
  @Override
  public int hashCode() {
    int h = hash;

    // 0 marks "not yet computed", so a computed 0 is stored as 1; otherwise such an instance would
    // rehash on every call. Empty bytes give h = 0, stored as 1. The single byte 5 gives 1*31+5 =
    // 36. Bytes are signed, so 0xFF adds -1. Concurrent callers may each compute the hash, but
    // they store the same value.
    if (h == 0) {
      final byte[] thisBuf = bytes;
      final int size = bytes.length;

      h = size;
      for (int i = 0; i < size; i++) {
        h = h * 31 + thisBuf[i];
      }
      if (h == 0) {
        h = 1;
      }
      hash = h;
    }
    return h;
  }

  /** Return a {@link InputStream} to read the data from this {@link Base64Util}. */
  public InputStream newInput() {
    // Wraps the internal array without copying; ByteArrayInputStream only reads it.
    return new ByteArrayInputStream(bytes);
  }
  public CodedInputStream newCodedInput() {
    return CodedInputStream.newInstance(bytes);
  }

  static Output newOutput(int initialCapacity) {
    return new Output(initialCapacity);
  }

  /**
   * Empty instance.
   */
  public static final Base64Util EMPTY = new Base64Util(new byte[0]);

  static final class Output {
    private final byte[] buffer;
    private final CodedOutputStream codedOutput;
    private Output(int initialCapacity) {
      buffer = new byte[initialCapacity];
      codedOutput = CodedOutputStream.newInstance(buffer);
    }
    /**
     * The result wraps buffer itself, so nothing may be written through newCodedOutput after
     * build.
     */
    public Base64Util build() {
      codedOutput.checkNoSpaceLeft();
      return new Base64Util(buffer);
    }
    public CodedOutputStream newCodedOutput() {
      return codedOutput;
    }
  }
}
