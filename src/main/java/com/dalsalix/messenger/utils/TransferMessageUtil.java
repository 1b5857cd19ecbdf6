/*
 * Forwards a stored chat message to another user. trasnfer looks up the packet whose database id
 * is held in SelectPersonAct.transferDbId and hands it to sendMessage, which branches on the
 * packet's body type. Text and personal cards are wrapped in a MessageContent and passed to
 * MessageFragmentRegistry.renderMessage. Images are resent through appManager with a
 * save-then-send callback chain, videos are rebuilt as a fresh packet, and locations go through
 * sendLocation. Each send or render runs on its own new thread, and the inner callback classes set
 * the send state and post a UserChangedEvent to refresh the UI.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.ContentInfo;
import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.selectPerson.SelectPersonAct;

import unnamed.AppState;
import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.Events;
import unnamed.MessagePacketDatabase;
import unnamed.MessageSender;
import unnamed.RequestDefaults;

/**
 * 消息转发
 */

public class TransferMessageUtil {
    /**
     * Lazily created shared instance; getInstance builds it on first call without locking.
     */
    static TransferMessageUtil transferMessageUtil;

    public static TransferMessageUtil getInstance(){
        if (transferMessageUtil == null){
            transferMessageUtil = new TransferMessageUtil();
        }
        return transferMessageUtil;
    }


    /**
     * Shows a toast and stops when no target id is given or no message was chosen (transferDbId of
     * -1). Otherwise it reads the packet from MessagePacketDatabase and forwards it to toJids as
     * given.
     */
    public void trasnfer(String toJids, Context context){
        if (TextUtils.isEmpty(toJids)||SelectPersonAct.transferDbId==-1) {
            ToastAlone.showToast("该条消息无法转发");
            return;
        }
        String userJid = toJids;
        MessagePacketDatabase userSettingDatabase = new MessagePacketDatabase(context);
        ChatMessage message = userSettingDatabase.getPacketById(SelectPersonAct.transferDbId);
        sendMessage(message, userJid);
    }

    /**
     * The switch handles body types 0, 2, 5, 7 and 8; any other type sends nothing and shows
     * nothing.
     */
    private void sendMessage(ChatMessage imeMessagePacket, String targetId) {
        final MessageContent request = new MessageContent();
        // localPath carries the target id, which is how renderMessage learns the recipient.
        request.localPath = targetId;
        // These setters change the loaded packet itself, so destination and current-user source
        // are already set before any branch reads the builder.
        imeMessagePacket.packetBuilder.setDstid(targetId);
        imeMessagePacket.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        int messageType = imeMessagePacket.packetBuilder.getBodytype();
        switch (messageType) {
            case 0:
                request.contentType = "text/markup";
                request.payload = imeMessagePacket.getTxtBody().getText();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MessageFragmentRegistry.renderMessage(request);
                    }
                }).start();
                break;
            case 2:
                //保存进入聊天记录
                request.contentType = "image/url";
                // Image forwarding reuses the stored packet object rather than copying it; chatId
                // and the cleared flag tie it to the target's conversation.
                final ChatMessage message = imeMessagePacket;
                message.chatId = targetId;
                message.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
                message.packetBuilder.setDstid(targetId);
                message.flagged = false;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // sendPacketWithListener calls IMEUserSaveMultiMediaMessageBlockClass once
                        // the packet is saved, and that callback performs the actual send.
                        ClientSession.rootNode.appManager.sendPacketWithListener(message, new IMEUserSaveMultiMediaMessageBlockClass());
                    }
                }).start();
                break;
            case 7:
                // Video gets a new packet with only the URL and duration copied, packet type 0 and
                // a fresh timestamp, so no other field of the original travels with it.
                final ChatMessage packetVideo = new ChatMessage();
                packetVideo.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
                packetVideo.packetBuilder.setDstid(targetId);
                packetVideo.packetBuilder.setSrccts(System.currentTimeMillis());
                packetVideo.chatId = targetId;
                packetVideo.packetBuilder.setPackettype(0);
                PIMEMessage.BodyVIDEO.Builder bodyBuilder = PIMEMessage.BodyVIDEO.newBuilder();
                bodyBuilder.setVideourl(imeMessagePacket.getVideoBody().getVideourl());
                bodyBuilder.setTimelength(imeMessagePacket.getVideoBody().getTimelength());
                packetVideo.packetBuilder.setBody(bodyBuilder.build().toByteString());
                packetVideo.packetBuilder.setBodytype(7);
                packetVideo.packetBuilder.setSrccts(System.currentTimeMillis());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ClientSession.rootNode.appManager.sendPacketAndUpdate(packetVideo, new IMEUserSendMessageBlockClass());
                    }
                }).start();
                break;
            case 5:
                request.contentType = "card/personal";
                // The card's title holds the contact's jid and its summary the name, both taken
                // from the vcard body.
                ContentInfo contentInfo = new ContentInfo();
                contentInfo.setTitle(imeMessagePacket.getVcardBody().getJid());
                contentInfo.setSummary(imeMessagePacket.getVcardBody().getName());

                request.payload = contentInfo;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MessageFragmentRegistry.renderMessage(request);
                    }
                }).start();
                break;
            case 8:
                // Only localPath, coordinates, address and place name are passed to sendLocation,
                // so payload and contentType set below are not read in this method.
                final MessageContent.LocationContent locationMessageRequest = new MessageContent.LocationContent();
                locationMessageRequest.localPath = targetId;
                locationMessageRequest.latitude = imeMessagePacket.getLocationBody().getLat();
                locationMessageRequest.longitude = imeMessagePacket.getLocationBody().getLngt();
                locationMessageRequest.address = imeMessagePacket.getLocationBody().getPoiname();
                locationMessageRequest.placeName = imeMessagePacket.getLocationBody().getCity();
                locationMessageRequest.payload = "87848";
                locationMessageRequest.contentType = "text/location";
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ClientSession.rootNode.appManager.sendLocation(locationMessageRequest.localPath, locationMessageRequest.latitude, locationMessageRequest.longitude, locationMessageRequest.address, locationMessageRequest.placeName
                                , new IMEUserSendMessageBlockClass());
                    }
                }).start();
                break;
        }
    }

    //发消息的回调
    public class IMEUserSendMessageBlockClass implements MessageSender.ResultCallback {
        @Override
        public void block(int messageId, boolean success, ChatMessage target, int errorCode) {
            // A messageId of 0 marks the packet as still sending, checked before success;
            // otherwise success picks normal or failed.
            if (messageId == 0) {
                target.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else if (success) {
                target.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
            } else {
                target.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
            }
            Events.UserChangedEvent changedEvent = new Events.UserChangedEvent();
            // The event carries the destination id so listeners can refresh that conversation.
            changedEvent.jid = target.packetBuilder.getDstid();
            //发送更新界面通知
            AppState.getSessionHandle().post(changedEvent);
        }
    }

    //保存消息后回调，保存后即可进行发送通知
    public class IMEUserSaveMultiMediaMessageBlockClass implements MessageSender.SingleCallback {
        /**
         * Runs after the packet is saved and sends it, so the send result again arrives in
         * IMEUserSendMessageBlockClass.
         */
        @Override
        public void block(ChatMessage target) {
            ClientSession.rootNode.appManager.sendPacketAndUpdate(target, new IMEUserSendMessageBlockClass());
        }
    }


}
