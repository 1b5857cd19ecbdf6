/*
 * Holds one chat message: the protobuf packet builder, display and state fields, and the message
 * body decoded on demand from the packet's body type. getBody parses once through parseBody and
 * keeps the result, and each typed getter checks the body type before casting that cached builder
 * and building a message from it. A static, class-wide cache keyed by chat id, server id and
 * source timestamp keeps recent messages. It evicts by overwriting slots in a rotating key list.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMsgSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天中的一条消息，包含消息包及按bodyType解析出的消息体
 *
 */
public class ChatMessage {

    /**
     * Cache keys in insertion slots; created on the first cachePacket call and holding at most 101
     * keys.
     */
    static List<String> cacheKeys;
    /**
     * Next slot in cacheKeys to write; it wraps to 0 once it passes 100.
     */
    static int cacheIndex = 0;
    /**
     * Maps each cache key to an inner map holding the message under "val" and its slot position
     * under "index".
     */
    static HashMap<String, HashMap<Object, Object>> cacheMap;

    public String chatId;
    public String text;
    public String bodyUrl;
    public int dealedState;
    public long lastSyncWithServer;
    public boolean flagged;
    public String sender;
    public ChatMessageBatch room;
    public int status;
    public String subject;
    /**
     * Set by getBody from parseBody; stays null while parsing yields nothing, so later calls parse
     * again.
     */
    public Object cachedBody;
    /**
     * Memo kept by parseBody itself, so a repeated parseBody call returns without decoding again.
     */
    public Object parsedBody;
    /**
     * The packet's body type as read at parse time, or 999 when decoding threw.
     */
    public int parsedBodyType;
    public long timestamp;
    public SendState sendState = SendState.IMEMessagePacketNormal;
    public int position;
    public VoiceReadState readState = VoiceReadState.IMEMessageVoicePacketUnRead;
    /**
     * Starts as an empty builder, so body type and body are the proto defaults until filled in.
     */
    public PIMEMessage.Packet.Builder packetBuilder;

    public enum VoiceReadState {
        IMEMessageVoicePacketUnRead,
        IMEMessageVoicePacketRead;
    }

    public enum SendState {
        IMEMessagePacketNormal(0),
        IMEMessagePacketFailed(1),
        IMEMessagePacketSending(2);
        private int code;

        SendState(int theCode) {
            code = theCode;
        }
    }

    public ChatMessage() {
        packetBuilder = PIMEMessage.Packet.newBuilder();
    }

    /**
     * 缓存聊天消息
     */
    public static void cachePacket(ChatMessage packet) {
        // For example chat "c1", server id 7 and srccts 1000 give the key "c1_7_1000".
        String key = packet.chatId + "_" + packet.packetBuilder.getServerid() + "_" + packet.packetBuilder.getSrccts();
        if (cacheKeys == null) {
            cacheKeys = new ArrayList<>();
        }
        // Slots run 0..100; a value of 101 here means the list has filled once and the first slot
        // is reused next.
        if (cacheIndex > 100) {
            cacheIndex = 0;
        }
        // Trace: calls 1..101 fill slots 0..100 and leave cacheIndex at 101; call 102 resets it to
        // 0, finds 101 keys, drops the key in slot 0 from both map and list, then writes the new
        // key into slot 0.
        if (cacheKeys.size() > 100) { //缓存100条消息
            String last = cacheKeys.get(cacheIndex);
            Map<String, ?> cache = getCacheMap();
            cache.remove(last);
            cacheKeys.remove(cacheIndex);
        }
        // Inserting at the slot after removing from it keeps the list size unchanged once full.
        cacheKeys.add(cacheIndex, key);
        cacheIndex ++;
        Map<String, HashMap<Object, Object>> cache = getCacheMap();
        HashMap<Object, Object> value = new HashMap<>();
        // A key already in the map reuses its inner map, so "val" and "index" are overwritten
        // instead of a second entry being made.
        if (cache.containsKey(key)) {
            value = cache.get(key);
        }
        value.put("val", packet);
        // Stored after the increment, so this is one past the slot the key was written to; the
        // first packet gets 1.
        value.put("index", cacheIndex);
        cache.put(key, value);
    }

    /**
     * 获取消息缓存
     */
    public static Map<String, HashMap<Object, Object>> getCacheMap() {
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        return cacheMap;
    }

    /**
     * 获取解析后的消息体，首次调用时解析并缓存
     */
    public Object getBody() {
        // Null means not yet parsed or parsing gave nothing, so each such call goes through
        // parseBody.
        if (cachedBody == null) {
            cachedBody = parseBody();
        }
        return cachedBody;
    }

    /**
     * 将消息直接转换成PIMEMessage中的Builder内部类，在getBody方法中会调用
     */
    public Object parseBody() {
        if (this.parsedBody != null) {
            return this.parsedBody;
        }
        Object body = null;
        // Read once up front so the switch and the type recorded in finally use the same value.
        int bt = packetBuilder.getBodytype();
        int parsedBT = bt;
        try {
            // Each known type decodes the raw body bytes into a fresh builder of the matching
            // protobuf body class; the typed getters below rely on this exact pairing when they
            // cast.
            switch (bt) {
                case 0: {
                    body = PIMEMessage.BodyTXT.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 1: {
                    body = PIMEMessage.BodyAUD.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 2: {
                    body = PIMEMessage.BodyIMG.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 3: {
                    body = PIMEMessage.BodyURL.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 4: {
                    body = PIMEMessage.BodyFILE.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 5: {
                    body = PIMEMessage.BodyVCARD.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 6: {
                    body = PIMEMessage.BodySTICKER.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 7: {
                    body = PIMEMessage.BodyVIDEO.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 8: {
                    body = PIMEMessage.BodyLOCATION.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                // Types 100 to 102 have no payload to decode; the body is just the boxed type
                // number.
                case 100: {
                    body = 100;
                } break;
                case 101: {
                    body = 101;
                } break;
                case 102: {
                    body = 102;
                } break;
                case 200: {
                    body = PIMEMessage.Packet.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 300: {
                    body = PIMEMessage.RpcPacket.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                // Group action codes: 400, 401, 403 to 417, 419, and 421 to 424.
                // getGroupActionBody must list the same codes.
                case 400:
                case 401:
                case 403:
                case 404:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                case 411:
                case 412:
                case 413:
                case 414:
                case 415:
                case 416:
                case 417:
                case 419:
                case 421:
                case 422:
                case 423:
                case 424: {
                    body = PIMEMessage.BodyGROUPAction.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 501: {
                    body = PIMEMsgSystem.BodyKickNotify.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 14: {
                    body = PIMEMessage.BodyUrlNotice.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 15: {
                    body = PIMEMessage.BodyPaymentNotice.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 16: {
                    body = PIMEMessage.BodyHyperlinkTxt.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 18: {
                    body = PIMEMessage.BodyArticle.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                case 17: {
                    body = PIMEMessage.BodyEMOTICON.newBuilder().mergeFrom(packetBuilder.getBody());
                } break;
                // Unknown types keep the undecoded body as read from the packet builder.
                default: {
                    body = packetBuilder.getBody();
                    parsedBT = 999;
                } break;
            }
            bt = packetBuilder.getBodytype();
        } catch (Exception e) {
            // Any decode failure is swallowed and marked with type 999; body stays null if
            // mergeFrom threw before assignment.
            bt = 999;
        } finally {
            // Runs on both paths, so the memo and type are always set, even after an exception.
            this.parsedBody = body;
            this.parsedBodyType = bt;
        }
        return this.parsedBody;
    }

    /**
     * 获取文字类型的消息体
     */
    public PIMEMessage.BodyTXT getTxtBody() {
        // Returns null unless the body type is 0; otherwise each call builds a new immutable
        // message from the shared cached builder.
        return getBody() != null && packetBuilder.getBodytype() == 0 ? ((PIMEMessage.BodyTXT.Builder)getBody()).build() : null;
    }

    public PIMEMsgSystem.BodyKickNotify getKickNotifyBody() {
        return getBody() != null && packetBuilder.getBodytype() == 501 ? ((PIMEMsgSystem.BodyKickNotify.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyArticle getArticleBody() {
        return getBody() != null && packetBuilder.getBodytype() == 18 ? ((PIMEMessage.BodyArticle.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyEMOTICON getEmoticonBody() {
        return getBody() != null && packetBuilder.getBodytype() == 17 ? ((PIMEMessage.BodyEMOTICON.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyHyperlinkTxt getHyperlinkTxtBody() {
        return getBody() != null && packetBuilder.getBodytype() == 16 ? ((PIMEMessage.BodyHyperlinkTxt.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyPaymentNotice getPaymentNoticeBody() {
        return getBody() != null && packetBuilder.getBodytype() == 15 ? ((PIMEMessage.BodyPaymentNotice.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyAUD getAudBody() {
        return getBody() != null && packetBuilder.getBodytype() == 1 ? ((PIMEMessage.BodyAUD.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyIMG getImgBody() {
        return getBody() != null && packetBuilder.getBodytype() == 2 ? ((PIMEMessage.BodyIMG.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyURL getUrlBody() {
        return getBody() != null && packetBuilder.getBodytype() == 3 ? ((PIMEMessage.BodyURL.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyFILE getFileBody() {
        return getBody() != null && packetBuilder.getBodytype() == 4 ? ((PIMEMessage.BodyFILE.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyVCARD getVcardBody() {
        return getBody() != null && packetBuilder.getBodytype() == 5 ? ((PIMEMessage.BodyVCARD.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyUrlNotice getUrlNoticeBody() {
        return getBody() != null && packetBuilder.getBodytype() == 14 ? ((PIMEMessage.BodyUrlNotice.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyVIDEO getVideoBody() {
        return getBody() != null && packetBuilder.getBodytype() == 7 ? ((PIMEMessage.BodyVIDEO.Builder)getBody()).build() : null;
    }

    public PIMEMessage.BodyLOCATION getLocationBody() {
        return getBody() != null && packetBuilder.getBodytype() == 8 ? ((PIMEMessage.BodyLOCATION.Builder)getBody()).build() : null;
    }

    /**
     * Body type is checked against the group action codes before getBody is called, so for other
     * types the cast below is skipped.
     */
    public PIMEMessage.BodyGROUPAction getGroupActionBody() {
        boolean available = false;
        switch (packetBuilder.getBodytype()) {
            case 400:
            case 401:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
            case 417:
            case 419:
            case 421:
            case 422:
            case 423:
            case 424: {
                available = true;
            } break;
        }
        // Builds a fresh message each call from the builder that parseBody cached.
        return getBody() != null && available ? ((PIMEMessage.BodyGROUPAction.Builder)getBody()).build() : null;
    }
}
