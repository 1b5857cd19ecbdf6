/*
 * Sends instant-messaging requests over the shared client channel and reports each outcome through
 * one SendCallback shape. Every method picks a route by joining a service name from
 * ImServiceConfig with a numeric suffix, serializes the protobuf request, and hands it to
 * ClientSession.primaryChannel with the shared timeout. The packet methods choose between person
 * and group services from the destination and may first pass the builder to
 * SessionManager.getPacket. A false return from that call, a blank session id or a channel error
 * ends in onResult(false, null, null), and a reply ends in onResult(true, payload, context).
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

public class ImRequestSender {
    /**
     * Receives each request's outcome: success with the raw reply bytes and call context, or
     * failure with both null; callers that pass a null callback get no notice at all.
     */
    public interface SendCallback {
        void onResult(boolean success, byte[] buf, Object context);
    }

    /// packet
    public static void sendPacket(final SendCallback callback, final PIMEMessage.SendPacketReq.Builder builder) {

        // The destination id alone decides the person or group service; the built packet is not
        // consulted again for routing.
        String dstID = builder.getPacket().getDstid();

        // The system group address counts as a group here even when isGroupJid rejects it, so it
        // goes to the group service.
        boolean isgroup = ChatMessageBatch.isGroupJid(dstID) || dstID.equals("system.group@chatapp.example");

        // person data
        if(!isgroup) {
            // The suffix picks the call within a service: the packet methods use .1 to send, .2 to
            // get and .3 to sync.
            String route = ImServiceConfig.personMessageService + ".1";
            // The builder is handed over before build() runs below, so anything this call sets on
            // it is included in the serialized bytes; a false return ends the request without
            // contacting the channel.
            boolean buildsuccess = SessionManager.getInstance().getPacket(SessionManager.PacketOperation.SEND_PERSON, builder);
            if(!buildsuccess) {
                if(callback != null) {
                    callback.onResult(false, null, null);
                }
            } else {
                // The reply payload is passed on undecoded; parsing it into a response message is
                // left to the callback.
                ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                    @Override
                    public void onResponse(byte[] respPayload, Object callContext) {
                        if(callback != null) {
                            callback.onResult(true, respPayload, callContext);
                        }
                    }

                    @Override
                    public void onError(RpcException2 exception) {
                        if(callback != null) {
                            callback.onResult(false, null, null);
                        }
                    }
                });
            }
        } else {
            // group data, or the system group address
            if(ChatMessageBatch.isGroupJid(dstID) && !SessionManager.getInstance().getPacket(SessionManager.PacketOperation.SEND_GROUP, builder)) {
                if(callback != null)
                    callback.onResult(false, null, null);
            } else {
                String route = ImServiceConfig.groupMessageService + ".1";
                ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                    @Override
                    public void onResponse(byte[] respPayload, Object callContext) {
                        if(callback != null) {
                            callback.onResult(true, respPayload, callContext);
                        }
                    }

                    @Override
                    public void onError(RpcException2 exception) {
                        if(callback != null) {
                            callback.onResult(false, null, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads packets for one conversation, using the batch's group flag together with the builder's
     * other-party id to choose the service.
     */
    public static void getPacket(final SendCallback callback, final PIMEMessage.GetPacketReq.Builder builder, final ChatMessageBatch batch) {
        // person
        if(!batch.isGroup() && !builder.getOtherjid().equals("system.group@chatapp.example")) {
            String route = ImServiceConfig.personMessageService + ".2";
            ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                @Override
                public void onResponse(byte[] respPayload, Object callContext) {
                    if(callback != null) {
                        callback.onResult(true, respPayload, callContext);
                    }
                }

                @Override
                public void onError(RpcException2 exception) {
                    if(callback != null) {
                        callback.onResult(false, null, null);
                    }
                }
            });
        } else {
            // group
            String route = ImServiceConfig.groupMessageService + ".2";
            // Example: a non-group batch whose other party is the system group address reaches
            // this branch, and !isGroup() is true, so it sends without preparation; a group batch
            // sends only if SessionManager.getPacket returns true.
            if(!batch.isGroup() || SessionManager.getInstance().getPacket(SessionManager.PacketOperation.GET, builder)) {
                ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                    @Override
                    public void onResponse(byte[] respPayload, Object callContext) {
                        if (callback != null) {
                            callback.onResult(true, respPayload, callContext);
                        }
                    }

                    @Override
                    public void onError(RpcException2 exception) {
                        if (callback != null) {
                            callback.onResult(false, null, null);
                        }
                    }
                });
            } else {
                if(callback != null)
                    callback.onResult(false, null, null);
            }
        }
    }

    /**
     * Syncs packets, routing only on the batch's group flag: group batches need SessionManager
     * preparation first, person batches go straight out, and the system group address gets no
     * special treatment here.
     */
    public static void synPacket(final SendCallback callback, final PIMEMessage.SynPacketReq.Builder builder, final ChatMessageBatch batch) {
        if(batch.isGroup()) {
            String route = ImServiceConfig.groupMessageService + ".3";
            if(SessionManager.getInstance().getPacket(SessionManager.PacketOperation.SYNC, builder)) {
                ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                    @Override
                    public void onResponse(byte[] respPayload, Object callContext) {
                        if (callback != null) {
                            callback.onResult(true, respPayload, callContext);
                        }
                    }

                    @Override
                    public void onError(RpcException2 exception) {
                        if (callback != null) {
                            callback.onResult(false, null, null);
                        }
                    }
                });
            } else {
                if(callback != null)
                    callback.onResult(false, null, null);
            }
        } else {
            String route = ImServiceConfig.personMessageService + ".3";
            ClientSession.primaryChannel.sendCallback(route, builder.build().toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                @Override
                public void onResponse(byte[] respPayload, Object callContext) {
                    if (callback != null) {
                        callback.onResult(true, respPayload, callContext);
                    }
                }

                @Override
                public void onError(RpcException2 exception) {
                    if (callback != null) {
                        callback.onResult(false, null, null);
                    }
                }
            });
        }
    }

    /// conversation
    public static void updateConversation(final SendCallback callback, final PIMEConversation.UpdateConReq req) {
        // Logged as an error on every call, whatever the outcome.
        Logger2.logError("updateDisplay");
        String route = ImServiceConfig.conversationService + ".3";
        // A null or empty session id in the request base ends the call before anything is sent,
        // reporting failure and logging the display-update error.
        if(TextUtils.isEmpty(req.getReqbase().getXsid())){
            if(callback != null) {
                callback.onResult(false, null, null);
                // This log line runs only when a callback exists; the line below it runs in both
                // cases.
                Logger2.logError("updateDisplay callExceptioned");
            }
            Logger2.print("设置display=====错误");
        } else {
            // The request is already built, so it is serialized directly rather than via a
            // builder.
            ClientSession.primaryChannel.sendCallback(route, req.toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
                @Override
                public void onResponse(byte[] respPayload, Object callContext) {
                    if (callback != null) {
                        callback.onResult(true, respPayload, callContext);
                        // This completion log runs only when a callback was supplied, so a null
                        // callback leaves no trace of success.
                        Logger2.logError("updateDisplay callFinished");
                    }
                }
    
                @Override
                public void onError(RpcException2 exception) {
                    if (callback != null) {
                        callback.onResult(false, null, null);
                        Logger2.logError("updateDisplay callExceptioned");
                    }
                }
            });
        }
    }

    /**
     * Syncs conversations on suffix .1 without checking the session id, unlike updateConversation.
     */
    public static void synConversation(final SendCallback callback, final PIMEConversation.SynConReq req) {
        String route = ImServiceConfig.conversationService + ".1";
        ClientSession.primaryChannel.sendCallback(route, req.toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
            @Override
            public void onResponse(byte[] respPayload, Object callContext) {
                if(callback != null) {
                    callback.onResult(true, respPayload, callContext);
                }
            }

            @Override
            public void onError(RpcException2 exception) {
                if(callback != null) {
                    callback.onResult(false, null, null);
                }
            }
        });
    }

    /**
     * Marks a conversation read on suffix .2; like synConversation, it sends unconditionally and
     * reports only through the callback.
     */
    public static void readConversation(final SendCallback callback, final PIMEConversation.ReadConReq req) {
        String route = ImServiceConfig.conversationService + ".2";
        ClientSession.primaryChannel.sendCallback(route, req.toByteArray(), ClientSession.timeoutMillis, new RpcCallback() {
            @Override
            public void onResponse(byte[] respPayload, Object callContext) {
                if(callback != null) {
                    callback.onResult(true, respPayload, callContext);
                }
            }

            @Override
            public void onError(RpcException2 exception) {
                if(callback != null) {
                    callback.onResult(false, null, null);
                }
            }
        });

    }
}
