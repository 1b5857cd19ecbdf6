/*
 * Byte-array and number helpers for the handshake: RSA without padding, IGE chaining around a
 * block cipher, hashing, concatenation, slicing, padding, resizing, XOR and unsigned conversions
 * between BigInteger and bytes. All methods are static and keep no state. The IGE routines read a
 * 32-byte IV; one half acts as the previous ciphertext block and the other as the previous
 * plaintext block.
 */
package unnamed;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoUtils {
   public CryptoUtils() {
   }

   /**
    * Raw RSA encryption (mode 1 is encrypt) of data with the given modulus and exponent; data must
    * fit under the modulus. Any listed JCA exception is printed and null is returned.
    */
   public static byte[] rsaEncrypt(byte[] data, BigInteger modulus, BigInteger exponent) {
      try {
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
         Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
         PublicKey key = keyFactory.generatePublic(keySpec);
         cipher.init(1, key);
         byte[] pub_enc = cipher.doFinal(data);
         return pub_enc;
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (NoSuchPaddingException e) {
         e.printStackTrace();
      } catch (BadPaddingException e) {
         e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
         e.printStackTrace();
      } catch (InvalidKeyException e) {
         e.printStackTrace();
      } catch (InvalidKeySpecException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * IGE encryption: each ciphertext block is E(plain XOR previous cipher) XOR previous plain,
    * with IV bytes 0 to 15 and 16 to 31 standing in before the first block. Only whole 16-byte
    * blocks are processed, so any trailing output bytes stay zero.
    */
   public static byte[] aesIgeEncrypt(byte[] filePart, byte[] initialIv, byte[] key) {
      BlockCipher cipher = new BlockCipher();
      cipher.init(true, new ByteBlock(key));
      int byteCount = 16;
      int blockCount = filePart.length / byteCount;
      byte[] outArray = new byte[filePart.length];
      byte[] iv = initialIv;
      byte[] srcIv = initialIv;
      int srcIvPos = 0;
      int srcPos = 16;
      byte[] rev = filePart;

      for(int blockNum = 0; blockNum < blockCount; ++blockNum) {
         int offset = blockNum * byteCount;

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)((byte)(rev[offset + i] ^ iv[srcIvPos + i]));
         }

         cipher.process(outArray, offset, outArray, offset);

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)(outArray[offset + i] ^ srcIv[srcPos + i]);
         }

         // From here on, the chain points at the block just written and at its plaintext.
         srcIvPos = offset;
         srcPos = offset;
         iv = outArray;
         srcIv = rev;
      }

      return outArray;
   }

   /**
    * Same IGE decryption as aesIgeDecrypt, but it writes into the caller's outArray and handles
    * only the first len bytes, rounded down to a multiple of 16.
    */
   public static void aesIgeDecryptInPlace(byte[] filePart, byte[] outArray, int len, byte[] initialIv, byte[] key) {
      BlockCipher cipher = new BlockCipher();
      cipher.init(false, new ByteBlock(key));
      int byteCount = 16;
      int blockCount = len / byteCount;
      byte[] iv = initialIv;
      byte[] srcIv = initialIv;
      int srcIvPos = 16;
      int srcPos = 0;
      byte[] rev = filePart;

      for(int blockNum = 0; blockNum < blockCount; ++blockNum) {
         int offset = blockNum * byteCount;

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)((byte)(rev[offset + i] ^ srcIv[srcIvPos + i]));
         }

         cipher.process(outArray, offset, outArray, offset);

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)(outArray[offset + i] ^ iv[srcPos + i]);
         }

         srcIvPos = offset;
         srcPos = offset;
         iv = rev;
         srcIv = outArray;
      }

   }

   /**
    * IGE decryption: each plain block is D(cipher XOR previous plain) XOR previous cipher,
    * starting with IV bytes 16 to 31 as the previous plain block and bytes 0 to 15 as the previous
    * cipher block.
    */
   public static byte[] aesIgeDecrypt(byte[] filePart, byte[] initialIv, byte[] key) {
      BlockCipher cipher = new BlockCipher();
      cipher.init(false, new ByteBlock(key));
      int byteCount = 16;
      int blockCount = filePart.length / byteCount;
      byte[] outArray = new byte[filePart.length];
      byte[] iv = initialIv;
      byte[] srcIv = initialIv;
      int srcIvPos = 16;
      int srcPos = 0;
      byte[] rev = filePart;

      for(int blockNum = 0; blockNum < blockCount; ++blockNum) {
         int offset = blockNum * byteCount;

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)((byte)(rev[offset + i] ^ srcIv[srcIvPos + i]));
         }

         cipher.process(outArray, offset, outArray, offset);

         for(int i = 0; i < byteCount; ++i) {
            outArray[offset + i] = (byte)(outArray[offset + i] ^ iv[srcPos + i]);
         }

         srcIvPos = offset;
         srcPos = offset;
         iv = rev;
         srcIv = outArray;
      }

      return outArray;
   }

   /**
    * Writes two uppercase hex digits per byte; for example {10, -1} gives 0AFF.
    */
   public static String toHex(byte[] bytes) {
      StringBuilder sb = new StringBuilder();

      for(int i = 0; i < bytes.length; ++i) {
         sb.append(String.format("%02X", bytes[i] & 255));
      }

      return sb.toString();
   }

   /**
    * Returns null if the platform has no SHA-1.
    */
   public static byte[] sha1(byte[] data) {
      try {
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         md.reset();
         md.update(data);
         byte[] hash_data = md.digest();
         return hash_data;
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Compares lengths first, then each byte, and returns at the first difference.
    */
   public static boolean equalBytes(byte[] a1, byte[] a2) {
      if (a1.length != a2.length) {
         return false;
      } else {
         for(int i = 0; i < a1.length; ++i) {
            if (a1[i] != a2[i]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Sums the lengths, then copies each array in order into one new array.
    */
   public static byte[] concat(byte[]... what) {
      int len = 0;

      for(int i = 0; i < what.length; ++i) {
         len += what[i].length;
      }

      byte[] tmp = new byte[len];
      int total = 0;

      for(int dest = 0; dest < what.length; ++dest) {
         int srcPos = 0;
         byte[] src = what[dest];
         System.arraycopy(src, srcPos, tmp, total, src.length);
         total += src.length;
      }

      return tmp;
   }

   /**
    * Unlike Arrays.copyOfRange, the third argument is a length: (src, 12, 8) copies bytes 12
    * through 19.
    */
   public static byte[] copyOfRange(byte[] src, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(src, offset, result, 0, length);
      return result;
   }

   /**
    * Appends random bytes up to the next multiple of blockSize: 37 bytes with a block size of 16
    * gain 11, and a length that is already a multiple is returned unchanged.
    */
   public static byte[] padTo16(byte[] ret, int blockSize) {
      if (ret.length % blockSize != 0) {
         ret = concat(ret, SecureRandomUtils.randomBytes(blockSize - ret.length % blockSize));
      }

      return ret;
   }

   /**
    * Longer input keeps its last requiredLength bytes and shorter input gets zeros appended: with
    * 256 required, 257 bytes lose the first byte and 255 bytes gain one zero at the end.
    */
   public static byte[] resize(byte[] ret, int requiredLength) {
      if (ret.length != requiredLength) {
         if (ret.length > requiredLength) {
            ret = copyOfRange(ret, ret.length - requiredLength, requiredLength);
         } else {
            ret = concat(ret, new byte[requiredLength - ret.length]);
         }
      }

      return ret;
   }

   /**
    * The result has a's length; b must be at least that long.
    */
   public static byte[] xor(byte[] a, byte[] b) {
      byte[] result = new byte[a.length];

      for(int i = 0; i < a.length; i++) {
         result[i] = (byte)(a[i] ^ b[i]);
      }

      return result;
   }

   /**
    * Reads the bytes as a big-endian non-negative number.
    */
   public static BigInteger toUnsignedBigInteger(byte[] bytes) {
      return new BigInteger(1, bytes);
   }

   /**
    * Drops the sign byte that toByteArray adds: 128 gives {0, -128}, which is returned as the
    * single byte -128. Zero becomes an empty array.
    */
   public static byte[] toUnsignedBytes(BigInteger bi) {
      byte[] b = bi.toByteArray();
      byte[] resTmp;
      if (b[0] == 0) {
         resTmp = new byte[b.length - 1];
         System.arraycopy(b, 1, resTmp, 0, resTmp.length);
         b = resTmp;
      }
      return b;
   }
}
