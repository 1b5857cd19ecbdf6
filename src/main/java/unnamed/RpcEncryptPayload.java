/*
 * Encrypts and decrypts an RPC body, made of an auth token and a payload, under an auth key looked
 * up by key id. serialize joins the two arrays into a length-prefixed header and derives a 16-byte
 * message key from its SHA-1. It combines that message key with slices of the auth key to build an
 * AES key and IV, then writes the type, key id, message key and AES-IGE ciphertext. deserialize
 * reverses this, fills authToken and payload on this instance, and can recheck the message key.
 */
package unnamed;

import java.util.Arrays;

//rpc消息body的加密解密类
public class RpcEncryptPayload {
    /**
     * The only encrypt type deserialize accepts, and the default that serialize writes.
     */
    private final static byte kENCRYPT_AES = 1;
    private AuthTokenService tokenService = null;
    private long keyId = 0;
    private byte encryptType = kENCRYPT_AES;
    private byte[] authToken = null;
    private byte[] payload = null;
    private PayloadCipher cipher = null;
    /**
     * Shifts where auth key slices are read. serialize reads at base plus keyOffset, while
     * deserialize reads at base plus 8 minus keyOffset. A sender with 0 therefore matches a
     * receiver with 8, and both read bytes 0 to 127.
     */
    private int keyOffset = 0;
    private byte[] authKey = null;
    private boolean debugEnabled = false;

    public RpcEncryptPayload(long keyId, AuthTokenService service, int keyOffset) {
        this.keyId = keyId;
        tokenService = service;
        this.keyOffset = keyOffset;
    }

    public RpcEncryptPayload(AuthTokenService service, int keyOffset) {
        tokenService = service;
        this.keyOffset = keyOffset;
    }


    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getAuthToken() {
        return authToken;
    }

    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }


    public byte[] serialize() {
        if ((this.authToken == null || this.authToken.length == 0) && (payload == null || payload.length == 0)) {
            return null;
        }

        try {
            byte[] authkey = getAuthKey();
            if (authkey == null) {
                logDebug("serialize:authkey null");
                return null;
            }
            // 把authToken和payload前后串起来
            byte[] h0 = buildHeader();

            // 拿到消息密钥
            byte[] sha1_h0 = CryptoUtils.sha1(h0);
            // copyOfRange takes an offset and a length here, so this keeps 16 of SHA-1's 20 bytes,
            // starting at byte 4, as the message key.
            sha1_h0 = CryptoUtils.copyOfRange(sha1_h0, 4, 16);

            DigestChain digestChain = new DigestChain();
            // Each digest mixes the message key with a different auth key slice. The highest slice
            // ends at 128 plus keyOffset, so the auth key must be at least that long.
            byte[] hashHead = digestChain.update(sha1_h0, CryptoUtils.copyOfRange(authkey, keyOffset, 32)).digest();
            byte[] hashTail = digestChain.reset().update(CryptoUtils.copyOfRange(authkey, 32 + keyOffset, 16), sha1_h0, CryptoUtils.copyOfRange(authkey, 48 + keyOffset, 16)).digest();

            byte[] aesKey = digestChain.reset().update(CryptoUtils.copyOfRange(authkey, 64 + keyOffset, 32), sha1_h0).digest();

            byte[] aesIv = digestChain.reset().update(sha1_h0, CryptoUtils.copyOfRange(authkey, 96 + keyOffset, 32)).digest();

            byte[] _8_head = CryptoUtils.copyOfRange(hashHead, 0, 8);
            byte[] _8_tail = CryptoUtils.copyOfRange(hashTail, 8, 12);
            byte[] _8_mid = CryptoUtils.copyOfRange(aesKey, 4, 12);
            // The AES key is 8 + 12 + 12 = 32 bytes taken from three digests, and deserialize must
            // pick the same slices in the same order.
            byte[] newAesKey = CryptoUtils.concat(_8_head, _8_tail, _8_mid);

            _8_head = CryptoUtils.copyOfRange(hashHead, 8, 12);
            _8_tail = CryptoUtils.copyOfRange(hashTail, 0, 8);
            _8_mid = CryptoUtils.copyOfRange(aesKey, 16, 4);

            byte[] end = CryptoUtils.copyOfRange(aesIv, 0, 8);
            // The IV is 12 + 8 + 4 + 8 = 32 bytes, the size AES-IGE needs for its two 16-byte
            // chaining blocks.
            byte[] newAesIv = CryptoUtils.concat(_8_head, _8_tail, _8_mid, end);

            // The message key was taken before padding, so it does not cover the padding bytes.
            // deserialize skips them because it reads each array by its length prefix.
            h0 = CryptoUtils.padTo16(h0, 16);
            byte[] data = CryptoUtils.aesIgeEncrypt(h0, newAesIv, newAesKey);

            if (data == null) {
                logDebug("serialize:encoded null");
                return null;
            }

            HandshakeWriter hwriter = new HandshakeWriter();
            // Output layout is 1 type byte, an 8-byte key id and a 16-byte message key, then the
            // ciphertext, which is where the 25 comes from.
            byte[] ret = new byte[25 + data.length];
            hwriter.setBuffer(ret);
            hwriter.writeByte(encryptType);
            hwriter.writeLong(keyId);
            hwriter.writeBytes(sha1_h0);
            hwriter.writeBytes(data);

            return ret;
        } catch (Exception e) {
            logDebug("serialize: Exception" + e);
            return null;
        }
    }

    /**
     * Fetched once from tokenService and cached for the life of the instance.
     */
    private byte[] getAuthKey() {
        if (authKey == null) {
            if (this.tokenService == null) {
                System.err.println("error need authTokenService to decrypt message,but got a null service!");
                return null;
            }
            authKey = tokenService.getAuthKey(keyId);
        }
        return authKey;
    }

    /**
     * Each array is written with a 4-byte length ahead of it, hence the 8 extra bytes. deserialize
     * reads them back with readInt and then readBytes.
     */
    private byte[] buildHeader() {
        HandshakeWriter hwriter = new HandshakeWriter();

        int size = 8;

        if (payload != null) {
            size += payload.length;
        }

        if (authToken != null) {
            size += authToken.length;
        }

        byte[] buf = new byte[size];
        hwriter.setBuffer(buf);

        hwriter.writeByteArray(authToken);
        hwriter.writeByteArray(payload);

        // When a cipher is set, the message key covers the cipher output, and deserialize rebuilds
        // it the same way for its check.
        if (cipher != null) {
            buf = cipher.encrypt(buf);
        }

        return buf;
    }


    public RpcEncryptPayload deserialize(byte[] buffer, boolean checkMsgKey) {
        // Anything shorter than the 25-byte header cannot hold a message and is rejected.
        if (buffer == null || buffer.length < 25) {
            if (buffer == null)
                logDebug("deserialize:data null");
            else
                logDebug("deserialize:data length:" + buffer.length);
            return null;
        }
        //1 byte的消息内容类型
        //8 bytes 的密钥id
        //128 bit 的消息密钥
        //数据
        HandshakeWriter hwriter = new HandshakeWriter();
        hwriter.setBuffer(buffer);

        try {
            encryptType = hwriter.readByte();
            if (encryptType != kENCRYPT_AES) {
                logDebug("deserialize:msgEncrypType!=kENCRYPT_AES msgEncrypType:" + (int) encryptType);
                return null;
            }

            keyId = hwriter.readLong();
            byte[] authkey = getAuthKey();
            if (authkey == null) {
                return null;
            }
            byte[] msgkey = hwriter.readBytes(16);

//          消息体的数据
            int dlen = buffer.length - hwriter.getPosition();
            byte[] data = hwriter.readBytes(dlen);

            DigestChain digestChain = new DigestChain();
            byte[] a = digestChain.update(msgkey, CryptoUtils.copyOfRange(authkey, (0 + 8) - keyOffset, 32)).digest();
            byte[] b = digestChain.reset().update(CryptoUtils.copyOfRange(authkey, (32 + 8) - keyOffset, 16), msgkey, CryptoUtils.copyOfRange(authkey, (48 + 8) - keyOffset, 16)).digest();
            byte[] c = digestChain.reset().update(CryptoUtils.copyOfRange(authkey, (64 + 8) - keyOffset, 32), msgkey).digest();
            byte[] d0 = digestChain.reset().update(msgkey, CryptoUtils.copyOfRange(authkey, (96 + 8) - keyOffset, 32)).digest();

            byte[] _8_4_aesKey = CryptoUtils.copyOfRange(a, 0, 8);
            byte[] _8_4_aesKey2 = CryptoUtils.copyOfRange(b, 8, 12);
            byte[] _8_4_aesKey3 = CryptoUtils.copyOfRange(c, 4, 12);

            _8_4_aesKey = CryptoUtils.concat(_8_4_aesKey, _8_4_aesKey2, _8_4_aesKey3);

            byte[] _8_4_4_8_iv = CryptoUtils.copyOfRange(a, 8, 12);
            byte[] _8_4_4_8_iv2 = CryptoUtils.copyOfRange(b, 0, 8);
            byte[] _8_4_4_8_iv3 = CryptoUtils.copyOfRange(d0, 0, 8);
            byte[] _8_4_4_8_iv4 = CryptoUtils.copyOfRange(c, 16, 4);

            // Slices are joined in the order serialize uses: a, b, c, then d0.
            _8_4_4_8_iv = CryptoUtils.concat(_8_4_4_8_iv, _8_4_4_8_iv2, _8_4_4_8_iv4, _8_4_4_8_iv3);

            byte[] outbuf = new byte[dlen];
            CryptoUtils.aesIgeDecryptInPlace(data, outbuf, dlen, _8_4_4_8_iv, _8_4_aesKey); //解密消息体

            if (cipher != null) {
                outbuf = cipher.decrypt(outbuf);
            }

            // Reads restart at the beginning of the decrypted buffer and overwrite this instance's
            // authToken and payload.
            hwriter.setBuffer(outbuf);
            authToken = hwriter.readBytes(hwriter.readInt());
            payload = hwriter.readBytes(hwriter.readInt());

            // A mismatch throws SecurityException, which the catch below does not handle, so the
            // caller gets an exception rather than null.
            if (checkMsgKey) {
                byte[] thisMsgKey = CryptoUtils.sha1(buildHeader());
                thisMsgKey = CryptoUtils.copyOfRange(thisMsgKey, 4, 16);

                if (!CryptoUtils.equalBytes(thisMsgKey, msgkey)) {
                    logDebug("deserialize:SecurityException: msgkey error");
                    throw new SecurityException("msgkey error");
                }
            }
        } catch (PackException e) {
            logDebug("deserialize:PackException:" + e);
            return null;
        }

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RpcEncryptPayload) {
            RpcEncryptPayload df = (RpcEncryptPayload) o;
            return Arrays.equals(authToken, df.getAuthToken()) && Arrays.equals(payload, df.getPayload());
        } else {
            return false;
        }
    }

    private void logDebug(String logText) {
        if (debugEnabled)
            System.out.println("RpcEncryptPayload::debug: " + logText);
    }
}
