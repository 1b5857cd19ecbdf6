/*
 * Holds its own copy of a byte range; getData returns that internal array itself, not a copy.
 */
package unnamed;

public class ByteBlock {
   private byte[] data;

   public ByteBlock(byte[] bytes) {
      this(bytes, 0, bytes.length);
   }

   public ByteBlock(byte[] bytes, int offset, int length) {
      this.data = new byte[length];
      System.arraycopy(bytes, offset, this.data, 0, length);
   }

   public byte[] getData() {
      return this.data;
   }
}
