/*
 * Dispatches server-pushed calls to methods of the runtime class marked with RpcMethod, which the
 * constructor finds once by reflection. doNotify looks a call up by name, decrypts the request
 * when needed, and invokes the method with the request bytes and the PacketSender. For plain-type
 * senders the result is sent back, encrypted when the request was; for secondary-type senders the
 * method runs and nothing is returned.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端主动推送消息服务
 *
 */
public class ServerNotifyService {
    private static Logger logger = LoggerFactory.getLogger(ServerNotifyService.class);
    /**
     * Keys are both the trimmed annotation name and the Java method name, each pointing to the
     * same Method.
     */
    private HashMap<String,Method> methodMap;
    public ServerNotifyService(){
        methodMap = getRpcMethodsMap();
    }

    private HashMap<String,Method> getRpcMethodsMap(){
        HashMap<String,Method> methodHashMap =  new HashMap<>();
        Class<?> aClass = this.getClass();
        // getDeclaredMethods on the runtime class covers a subclass's own methods of any
        // visibility but not those inherited from its superclasses.
        for (Method declaredMethod : aClass.getDeclaredMethods()) {
            RpcMethod annotation = declaredMethod.getAnnotation(RpcMethod.class);
            if(annotation!=null){
                String name = annotation.name();
                // An annotation name " ping " on method onPing yields keys "ping" and "onPing"; an
                // empty name yields only the method name, and a later duplicate key replaces an
                // earlier one.
                if(name!=null&&!name.isEmpty()) {
                    methodHashMap.put(name.trim(), declaredMethod);
                }

                methodHashMap.put(declaredMethod.getName(), declaredMethod);
            }
        }

        return methodHashMap;
    }

    /**
     * Lists every registered key, so a method with an annotation name appears twice; HashMap order
     * is unspecified.
     */
    public ArrayList<String> getRpcMethods(){
        ArrayList<String> methodNames = new ArrayList<>();
        Set<String> keys = methodMap.keySet();
        for (Object o : keys) {
            methodNames.add((String) o);
        }

        return methodNames;
    }


    public void doNotify(String name, PacketSender packetSender) throws Exception{
        Method method = methodMap.get(name);
        if(method==null){
            throw new RpcException(RpcException.CODE_504,"method not found");
        }

        try{
            Packet packet = packetSender.getPacket();
            // Saved before decryption clears the flag, so the reply below can still match the
            // request's encryption.
            boolean isEncrypted = packet.isEncrypted();
            byte[] data = packet.getData();
            if(packetSender.isPlainType()) {
                // For plain senders the packet data is a named message: its name is used for the
                // reply, and its data is the actual request, decrypted first when the packet is
                // encrypted.
                NamedRpcMessage message = new NamedRpcMessage().parseWithPrefix(data);
                if (packet.isEncrypted()) {
                    RpcEncryptPayload payload = new RpcEncryptPayload(RegisterManager.getInstance().getStore(), 0)
                            .deserialize(message.getData(), true);
                    if (payload == null) {
                        // Not caught below, so this 507 error propagates to the caller.
                        throw new RpcException(RpcException.CODE_507, "decrypt error");
                    }
                    packet.setData(payload.getPayload());
                    packet.setExtraHead(payload.getAuthToken());//set auth token to extra head
                    packet.setEncrypted(false);
                } else {
                    packet.setData(message.getData());
                }

                Object result = method.invoke(this, packet.getData(), packetSender);
                byte[] resultBytes;
                // The result becomes reply bytes: null gives an empty array, a byte array is sent
                // as is, and anything else is its toString in UTF-8.
                if (result == null) {
                    resultBytes = new byte[0];
                } else if (result instanceof byte[]) {
                    resultBytes = (byte[]) result;
                } else {
                    resultBytes = result.toString().getBytes("utf-8");
                }

                RegisterManager registerManager = RegisterManager.getInstance();
                // An encrypted reply needs an encrypted request plus a registered id and store;
                // otherwise the reply goes plain.
                if(isEncrypted&&registerManager.isRegistered()&&registerManager.getStore()!=null&&registerManager.getCurrentId()!=0) {
                    RpcEncryptPayload payload = new RpcEncryptPayload(registerManager.getCurrentId(), registerManager.getStore(), 8);
                    payload.setPayload(resultBytes);
                    payload.setAuthToken(null);
                    successReply(message.getName(), payload.serialize(), packetSender,true);
                    logger.info("------Response Encrypted------");
                }else {
                    successReply(message.getName(), resultBytes, packetSender,false);
                }
            }else if(packetSender.isSecondaryType()){
                if(packet.isEncrypted()){
                    RpcEncryptPayload payload = new RpcEncryptPayload(RegisterManager.getInstance().getStore(), 0)
                            .deserialize(packet.getData(), true);
                    if (payload == null) {
                        logger.warn("ServerNotifyServiceBase::doNotify decrypt message error payload null");
                        // An undecryptable secondary request is dropped with only a warning.
                        return;
                    }
                    packet.setData(payload.getPayload());
                    packet.setExtraHead(payload.getAuthToken());//set auth token to extra head
                    packet.setEncrypted(false);
                }
                    method.invoke(this,packet.getData(),packetSender);
            }
        } catch (InvocationTargetException toe){
            // Only an RpcException thrown by the method is answered, and only for plain senders;
            // other causes end the call without a reply.
            if(toe.getCause()!=null&&toe.getCause()instanceof RpcException) {
                if (packetSender.isPlainType()) {
                    packetSender.sendError((RpcException) toe.getCause());
                }
            }
        }
    }


    /**
     * Wraps the method name and payload in a NamedPayloadChecked and sends the encoded bytes with
     * the encryption flag.
     */
    private void successReply(String name, byte[] data, PacketSender packetSender,boolean encrypted){
        byte[] payload = new NamedPayloadChecked(name, data).encode();
        packetSender.sendData(payload,encrypted);
    }


}
