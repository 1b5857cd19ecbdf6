/*
 * Negotiates a shared 256-byte key with a server over a short RPC endpoint, using three
 * synchronous requests and one closing one-way message. requestAuthKey drives up to five attempts.
 * Each attempt opens an endpoint, calls runHandshake and schedules a delayed close of the
 * endpoint. runHandshake calls requestPq, requestDhParams and sendClientDhParams in that order.
 * clientNonce is fixed at construction and reused by every attempt, while serverNonce is set by
 * requestPq and read by every later step. Failures surface as AuthException with code 0 for failed
 * checks, -1 for RPC or parse errors, -2 for a server DH failure reply and 1 for endpoint or
 * unexpected errors.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthKeyNegotiator {
   private Logger logger;
   /**
    * Milliseconds spent factoring the server's values, measured for logging.
    */
   private long pqMillis;
   /**
    * Round-trip milliseconds of the second request.
    */
   private long dhMillis;
   /**
    * Passed as the timeout of every synchronous request. While it is negative, as it is from
    * construction, the retry pause and the delayed close use the endpoint's own timeout instead of
    * a third of this value.
    */
   private long timeoutMillis;
   private final String layer;
   /**
    * Generated once per instance and sent in every request, across all retry attempts.
    */
   private ByteString clientNonce;
   /**
    * Filled from the first response; the DH request, the key derivation and the final request all
    * read it, so requestPq must have succeeded first.
    */
   private ByteString serverNonce;
   /**
    * Replaced on each attempt and closed later by the background thread started in the finally
    * block.
    */
   private ShortRpcEndpoint connection;
   private String host;

   public AuthKeyNegotiator() {
      this.logger = LoggerFactory.getLogger(AuthKeyNegotiator.class);
      this.timeoutMillis = -1L;
      this.layer = "6";
      this.clientNonce = ByteString.copyFrom(SecureRandomUtils.randomBytes(16));
   }

   /**
    * Tries up to five times to get a key from host and returns the first non-null key after
    * calling onSuccess, or returns null when no attempt gives one. onError is called only for a
    * failure in the fifth attempt, so earlier errors are swallowed. If the fifth attempt ends with
    * a null key and no exception, neither callback runs.
    */
   public AuthKey requestAuthKey(String host, AuthCallback callback) {
      this.host = host;

      for(int i = 0; i < 5; ++i) {
         try {
            // The last argument is the configured short keep-alive plus 5; if this call throws,
            // the field keeps its previous value.
            this.connection = RpcClientManager.getInstance().getShortEndpoint(host, 1, ClientSettings.getInstance().getShortKeepAlive() + 5);
         } catch (Exception e) {
            if (i == 4 && callback != null) {
               callback.onError(new AuthException(1, "rpc network error: " + e.getMessage()));
            }
         }

         if (this.connection != null) {
            try {
               AuthKey authKey = this.runHandshake();

               // The one-way fourth message carrying the client nonce goes out whenever
               // runHandshake returns, even with a null key. A failure to send it is only logged
               // and does not change the result.
               try {
                  Messages.Header2.HeaderBuilder req6Builder = Messages.Header2.newBuilder();
                  req6Builder.setPayload(this.clientNonce);
                  this.connection.sendOneWay(this.methodName("4"), req6Builder.buildChecked().toByteArray());
               } catch (Exception e) {
                  e.printStackTrace();
                  this.logger.info("Auth finish error, just ignore this");
               }

               // A null key from runHandshake falls through to the back-off and the next attempt.
               if (authKey != null) {
                  if (callback != null) {
                     callback.onSuccess(authKey);
                  }

                  return authKey;
               }
            } catch (AuthException e) {
               if (i == 4 && callback != null) {
                  callback.onError(e);
               }
            } catch (Exception e) {
               this.logger.error("auth attempt exception caught:", e);
               if (i == 4 && callback != null) {
                  callback.onError(new AuthException(1, "auth attempt error: " + e.getMessage()));
               }
            } finally {
               // close the connection after a delay, off the calling thread
               (new Thread(new Runnable() {
                  public void run() {
                     // The delay is a third of timeoutMillis, or the endpoint timeout while
                     // timeoutMillis is negative.
                     long sleepTime = AuthKeyNegotiator.this.timeoutMillis / 3L;
                     sleepTime = (int)(AuthKeyNegotiator.this.timeoutMillis < 0L ? AuthKeyNegotiator.this.connection.getTimeout() : sleepTime);

                     try {
                        Thread.sleep(sleepTime);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     AuthKeyNegotiator.this.connection.close();
                  }
               })).start();
            }
         }

         // Back-off before the next attempt, skipped after the fifth. The base is a third of
         // timeoutMillis, or the endpoint timeout while timeoutMillis is negative, plus a random
         // extra below the base.
         if (i < 4 && this.connection != null) {
            try {
               long sleepTime = this.timeoutMillis / 3L;
               if (this.timeoutMillis < 0L) {
                  sleepTime = this.connection.getTimeout();
               }

               // For example, a base of 900 ms gives a pause from 900 to 1799 ms; the Random is
               // seeded from the clock on each call.
               Thread.sleep(sleepTime + (long)(new Random(System.currentTimeMillis())).nextInt((int)sleepTime));
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

      return null;
   }

   /**
    * Runs the three request steps in order and derives the key. It throws AuthException on any
    * failed check and returns null when five DH attempts end without a matching nonce tag.
    */
   private AuthKey runHandshake() throws Exception {
      Messages.Sample resPq = this.requestPq();
      this.logger.info("req1 finished");
      if (resPq == null) {
         throw new AuthException(0, "PQ Returned Null");
      } else {
         long fingerprint = 0L;
         RsaKeys.RsaKey key = null;
         // Server fingerprints are scanned in order, and each one is checked against every known
         // public key; the labelled break stops both loops at the first match.
         Iterator<Long> stamps = resPq.getStamps().iterator();

         // take the first server fingerprint that matches a known public key
         search:
         while(stamps.hasNext()) {
            Long fp = stamps.next();
            for (RsaKeys.RsaKey candidate : RsaKeys.keys) {
               if (fp.equals(candidate.getKeyId())) {
                  fingerprint = fp;
                  key = candidate;
                  break search;
               }
            }
         }

         // The fingerprint stays 0 when nothing matched, which is what this test detects.
         if (fingerprint == 0L) {
            throw new AuthException(0, "Unknown public keys");
         } else {
            long syncStart = TimeSync.getInstance().getSyncedTime();
            List<ByteString> pqArray = resPq.getValues();
            ArrayList<ByteString> rArray = new ArrayList<>(pqArray.size());
            ArrayList<ByteString> sArray = new ArrayList<>(pqArray.size());

            // Each value is split into p and q = value / p; for example 15 gives p 3 and q 5,
            // because the factorizer returns the smaller factor. A value over 63 bits, or any
            // other factoring exception, becomes an AuthException.
            for (ByteString pq : pqArray) {
               BigInteger pqBig = CryptoUtils.toUnsignedBigInteger(pq.toByteArray());

               BigInteger p;
               try {
                  p = BigFactorizer.factorize(pqBig);
               } catch (Exception e) {
                  throw new AuthException(0, "Solve PQ Problem error");
               }

               BigInteger q = pqBig.divide(p);
               rArray.add(ByteString.copyFrom(CryptoUtils.toUnsignedBytes(p)));
               sArray.add(ByteString.copyFrom(CryptoUtils.toUnsignedBytes(q)));
            }

            this.pqMillis = System.currentTimeMillis() - syncStart;
            this.logger.info("client solve pq spend:{} ms", this.pqMillis);
            // Fresh 32-byte secret nonce for this handshake; it feeds the temporary key, the final
            // nonce tag and the salt.
            byte[] newNonce = SecureRandomUtils.randomBytes(32);
            Messages.Group.GroupBuilder pqInnerDataBuilder = Messages.Group.newBuilder();
            pqInnerDataBuilder.setMetadata(resPq);
            pqInnerDataBuilder.setNote(ByteString.copyFrom(newNonce));
            pqInnerDataBuilder.addAllChildren(rArray);
            pqInnerDataBuilder.addAllPeers(sArray);
            // The inner data carries the whole first response, the new nonce and both factor
            // lists.
            byte[] pqInnerDataBytes = pqInnerDataBuilder.buildChecked().toByteArray();
            DigestChain dc = new DigestChain();
            byte[] pqInnerDataSha = dc.update(pqInnerDataBytes).digest();
            HandshakeWriter idGenerator = new HandshakeWriter();
            // The writer wraps this 4-byte buffer and writes the inner data length into it, so the
            // plaintext is the digest, then the length, then the data.
            byte[] fakeRandomLegacy = new byte[4];
            idGenerator.wrap(fakeRandomLegacy);
            idGenerator.writeInt(pqInnerDataBytes.length);
            byte[] encryptedData;
            // A short plaintext is filled with random bytes to exactly 255 bytes before RSA; for
            // example, a 20-byte digest and 180 bytes of data get 51 random bytes. Longer
            // plaintexts go unpadded.
            if (pqInnerDataSha.length + 4 + pqInnerDataBytes.length < 255) {
               encryptedData = CryptoUtils.concat(pqInnerDataSha, fakeRandomLegacy, pqInnerDataBytes, SecureRandomUtils.randomBytes(255 - pqInnerDataSha.length - pqInnerDataBytes.length - 4));
            } else {
               encryptedData = CryptoUtils.concat(pqInnerDataSha, fakeRandomLegacy, pqInnerDataBytes);
            }

            // Encrypted with the public key whose id matched the chosen fingerprint.
            encryptedData = CryptoUtils.rsaEncrypt(encryptedData, key.getModulus(), key.getExponent());
            syncStart = System.currentTimeMillis();
            Messages.Tag dhOk = this.requestDhParams(rArray, sArray, fingerprint, encryptedData, newNonce);
            long sysTime = System.currentTimeMillis();
            long timeUsed = sysTime - syncStart;
            // The reply is taken as stamped halfway through the round trip: sent at 1000 and
            // answered at 1300 gives 1150.
            long serverRecvTime = sysTime - timeUsed / 2L;
            this.dhMillis = timeUsed;
            this.logger.info("req2 finished");
            if (dhOk == null) {
               throw new AuthException(0, "get resDhOK error,dhOk is null");
            } else {
               byte[] encryptedAnswerDecoded = dhOk.getKind().toByteArray();
               dc.reset();
               // The temporary key is the digest of newNonce then serverNonce, followed by the
               // first 12 bytes of the digest of serverNonce then newNonce.
               byte[] tmpAesKey = dc.reset().update(new byte[][]{newNonce, this.serverNonce.toByteArray()}).digest();
               tmpAesKey = CryptoUtils.concat(tmpAesKey, CryptoUtils.copyOfRange(dc.reset().update(new byte[][]{this.serverNonce.toByteArray(), newNonce}).digest(), 0, 12));
               // The IV is 8 bytes from offset 12 of that second digest, then the digest of
               // newNonce twice, then the first 4 bytes of newNonce; the IGE routines read its
               // first 32 bytes.
               byte[] tmpAesIV = dc.reset().update(new byte[][]{this.serverNonce.toByteArray(), newNonce}).digest();
               tmpAesIV = CryptoUtils.copyOfRange(tmpAesIV, 12, 8);
               tmpAesIV = CryptoUtils.concat(tmpAesIV, dc.reset().update(new byte[][]{newNonce, newNonce}).digest());
               tmpAesIV = CryptoUtils.concat(tmpAesIV, CryptoUtils.copyOfRange(newNonce, 0, 4));
               byte[] answerWithHash = CryptoUtils.aesIgeDecrypt(encryptedAnswerDecoded, tmpAesIV, tmpAesKey);
               idGenerator.wrap(answerWithHash);
               // Decrypted layout: 20 hash bytes, an int length, then that many bytes of the
               // serialized answer; anything after those is ignored.
               byte[] answerHash = idGenerator.readBytes(20);
               byte[] answerCheckSum = idGenerator.readBytes(idGenerator.readInt());
               Messages.Query qq = Messages.Query.parseFrom(answerCheckSum);
               // The clock offset is the server time in the answer minus the estimated receive
               // time.
               TimeSync.getInstance().setTimeOffset(qq.getOffset() - serverRecvTime);
               byte[] dq = dc.reset().update(qq.toByteArray()).digest();
               // The answer's re-serialized bytes must digest to the leading 20 bytes, otherwise
               // the handshake stops.
               if (!CryptoUtils.equalBytes(answerHash, dq)) {
                  throw new AuthException(0, "Security error,SHA1 not equal");
               } else {
                  // Up to five DH attempts, each with a fresh secret exponent; the attempt number
                  // goes into the version field.
                  for(int attempt = 0; attempt < 5; ++attempt) {
                     // a is a random 2048-bit exponent; g arrives as an integer and is parsed
                     // through its decimal string.
                     BigInteger a = CryptoUtils.toUnsignedBigInteger(SecureRandomUtils.randomBytes(256));
                     BigInteger g = new BigInteger("" + qq.getLimit());
                     BigInteger dhPrime = CryptoUtils.toUnsignedBigInteger(qq.getCursor().toByteArray());
                     BigInteger ga = g.modPow(a, dhPrime);
                     BigInteger gb = CryptoUtils.toUnsignedBigInteger(qq.getSort().toByteArray());
                     // The prime and the values g, g^a and g^b are checked on every attempt; a
                     // failed check aborts the handshake instead of retrying.
                     if (!this.isValidDhPrime(dhPrime)) {
                        throw new AuthException(0, "Security error,invalid DH prime");
                     }

                     if (!this.isValidDhValue(g, dhPrime) || !this.isValidDhValue(ga, dhPrime) || !this.isValidDhValue(gb, dhPrime)) {
                        throw new AuthException(0, "Security error,invalid DH value");
                     }

                     // The shared key, g^b raised to a mod prime, loses the sign byte that
                     // toByteArray adds when the top bit is set.
                     byte[] authKey = gb.modPow(a, dhPrime).toByteArray();
                     if (authKey[0] == 0) {
                        byte[] tmp = new byte[authKey.length - 1];
                        System.arraycopy(authKey, 1, tmp, 0, tmp.length);
                        authKey = tmp;
                     }

                     // resize keeps the last 256 bytes of a longer key and appends zero bytes to a
                     // shorter one.
                     authKey = CryptoUtils.resize(authKey, 256);
                     // The first 8 bytes of the key's digest are mixed into the expected nonce tag
                     // below.
                     byte[] authKeyAuxHash = CryptoUtils.copyOfRange(dc.reset().update(authKey).digest(), 0, 8);
                     Messages.Config.ConfigBuilder cdBuilder = Messages.Config.newBuilder();
                     cdBuilder.setKey(this.clientNonce);
                     cdBuilder.setValue(this.serverNonce);
                     cdBuilder.setVersion(attempt);
                     cdBuilder.setExtra(ByteString.copyFrom(CryptoUtils.toUnsignedBytes(ga)));
                     byte[] cdBytes = cdBuilder.buildChecked().toByteArray();
                     byte[] cdBytesHash = dc.reset().update(cdBytes).digest();
                     byte[] fakeRandomLegacy2 = new byte[4];
                     idGenerator.wrap(fakeRandomLegacy2);
                     idGenerator.writeInt(cdBytes.length);
                     // Same layout as the RSA plaintext: digest, length buffer and data, then
                     // random bytes up to a multiple of 16 for the IGE cipher.
                     byte[] finalData = CryptoUtils.concat(cdBytesHash, fakeRandomLegacy2, cdBytes);
                     finalData = CryptoUtils.padTo16(finalData, 16);
                     finalData = CryptoUtils.aesIgeEncrypt(finalData, tmpAesIV, tmpAesKey);
                     Messages.Record res3 = this.sendClientDhParams(finalData);
                     this.logger.info("req3 finished");
                     // a positive count means the server asks for another attempt
                     if (!res3.hasCount() || res3.getCount() <= 0) {
                        // With no positive count, a positive size is a rejection; any other
                        // non-zero size or count, such as a negative count, is also a failure.
                        if (res3.hasSize() && res3.getSize() > 0) {
                           throw new AuthException(0, "Failed while negotiating AES Key");
                        }

                        if (res3.getSize() != 0 || res3.getCount() != 0) {
                           throw new AuthException(0, "Failed Last step");
                        }

                        // The expected tag is bytes 4 through 19 of the digest of newNonce, a
                        // single 1 byte and the auxiliary hash. A mismatch moves on to the next
                        // attempt instead of failing.
                        byte[] nonceFirstKey = dc.reset().update(new byte[][]{newNonce, new byte[]{1}, authKeyAuxHash}).digest();
                        nonceFirstKey = CryptoUtils.copyOfRange(nonceFirstKey, 4, 16);
                        if (CryptoUtils.equalBytes(res3.getTag().toByteArray(), nonceFirstKey)) {
                           // The first salt is the first 8 bytes of newNonce XOR the first 8 bytes
                           // of serverNonce, read as a long.
                           byte[] salt = CryptoUtils.xor(CryptoUtils.copyOfRange(newNonce, 0, 8), CryptoUtils.copyOfRange(this.serverNonce.toByteArray(), 0, 8));
                           long firstSalt = ByteConverter.toLong(salt, 0);
                           // The key is returned together with the salt and the server's
                           // timestamp.
                           return new AuthKey(Base64Util.copyFrom(authKey), firstSalt, res3.getTimestamp());
                        }
                     }
                  }

                  // Reached after five attempts that were each told to retry or whose tag did not
                  // match.
                  return null;
               }
            }
         }
      }
   }

   /**
    * Sends the client nonce as step 1 and stores the server nonce from the reply; RPC, parse and
    * other errors all become code -1.
    */
   private Messages.Sample requestPq() throws AuthException {
      Messages.Token.TokenBuilder req1Builder = Messages.Token.newBuilder();
      req1Builder.setValue(this.clientNonce);

      try {
         byte[] reqBytes = this.connection.sendSync(this.methodName("1"), req1Builder.buildChecked().toByteArray(), this.timeoutMillis).data;
         Messages.Sample resPq = Messages.Sample.parseFrom(reqBytes);
         this.serverNonce = resPq.getRight();
         return resPq;
      } catch (RpcException2 e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      } catch (InvalidProtocolBufferException e) {
         throw new AuthException(-1, "step1 res des error InvalidProtocolBufferException");
      } catch (Exception e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      }
   }

   /**
    * Sends both nonces, the factor lists, the chosen fingerprint and the RSA ciphertext as step 2.
    * A reply that does not parse as the success message is parsed as the failure message and
    * always ends in code -2; the message says whether its hash matched the SHA-1 of secretNonce.
    */
   private Messages.Tag requestDhParams(ArrayList<ByteString> r, ArrayList<ByteString> s, long fingerprint, byte[] encryptedData, byte[] secretNonce) throws AuthException {
      Messages.Batch.BatchBuilder req2Builder = Messages.Batch.newBuilder();
      req2Builder.setHead(this.clientNonce);
      req2Builder.setTail(this.serverNonce);
      req2Builder.addAllItems(r);
      req2Builder.addAllExtras(s);
      req2Builder.setSequence(fingerprint);
      req2Builder.setLabel(ByteString.copyFrom(encryptedData));
      byte[] response = new byte[0];

      try {
         response = this.connection.sendSync(this.methodName("2"), req2Builder.buildChecked().toByteArray(), this.timeoutMillis).data;
         Messages.Tag dhOk = Messages.Tag.parseFrom(response);
         return dhOk;
      } catch (RpcException2 e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      } catch (InvalidProtocolBufferException e) {
         try {
            Messages.Link dhFail = Messages.Link.parseFrom(response);
            byte[] hash = CryptoUtils.sha1(secretNonce);
            byte[] localHash = dhFail.getVia().toByteArray();
            if (CryptoUtils.equalBytes(localHash, hash)) {
               throw new AuthException(-2, "Received server_DH_params_fail");
            }

            throw new AuthException(-2, "Received server_DH_params_fail with incorrect hash");
         } catch (InvalidProtocolBufferException failError) {
            throw new AuthException(-2, "Unknown response data");
         }
      } catch (Exception e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      }
   }

   /**
    * Step 3 sends both nonces plus the encrypted client DH data; all errors become code -1.
    */
   private Messages.Record sendClientDhParams(byte[] encryptedData) throws AuthException {
      Messages.Triple.TripleBuilder req3Builder = Messages.Triple.newBuilder();
      req3Builder.setFirst(this.clientNonce);
      req3Builder.setSecond(this.serverNonce);
      req3Builder.setThird(ByteString.copyFrom(encryptedData));

      try {
         byte[] reqBytes = this.connection.sendSync(this.methodName("3"), req3Builder.buildChecked().toByteArray(), this.timeoutMillis).data;
         Messages.Record res3 = Messages.Record.parseFrom(reqBytes);
         return res3;
      } catch (RpcException2 e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      } catch (InvalidProtocolBufferException e) {
         throw new AuthException(-1, "step3 InvalidProtocolBufferException");
      } catch (Exception e) {
         throw new AuthException(-1, "RPC error: " + e.toString());
      }
   }

   /**
    * Accepts p only if it is positive and both p and (p - 1) / 2 pass a probable-prime test with
    * certainty 64; for example, 23 passes because 11 is prime, while 13 fails because 6 is not.
    */
   private boolean isValidDhPrime(BigInteger p) {
      return p.signum() > 0 && p.isProbablePrime(64) && p.subtract(BigInteger.ONE).shiftRight(1).isProbablePrime(64);
   }

   /**
    * The bounds are strict: for p 23 the accepted values are 2 through 21.
    */
   private boolean isValidDhValue(BigInteger value, BigInteger p) {
      return value.compareTo(BigInteger.ONE) > 0 && value.compareTo(p.subtract(BigInteger.ONE)) < 0;
   }

   /**
    * Builds the RPC method name from the registered prefix, the fixed "6." and the step, so step 1
    * ends in "6.1".
    */
   private String methodName(String step) {
      return RegisterManager.getInstance().getPrefix() + "6." + step;
   }
}
