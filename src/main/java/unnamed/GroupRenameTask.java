/*
 * Renames a group by sending a group update that carries only the new name, with code 409. When
 * the response has ret 0, it refreshes the cached group info and sends 0 to the handler. A null
 * response or a nonzero ret sends 1.
 */
package unnamed;

import android.os.Handler;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

/**
 * 群组重命名
 */
public class GroupRenameTask implements Runnable{
	private String groupId; //群聊id
	private String groupName; //群聊昵称
	private Handler handler;
	
	public GroupRenameTask(String groupId,String groupName,Handler handler){
		this.groupId=groupId;
		this.groupName=groupName;
		this.handler=handler;
	}

	@Override
	public void run() {
		SendPacketCallback callback = new SendPacketCallback() {	
			@Override
			public void onSendPacketResponse(int errcode,ChatMessage chatMessage, PIMEMessage.SendPacketRspOrBuilder rsp) {
				// The errcode argument is not checked; only a non-null response with ret 0 counts
				// as success.
				if(rsp!=null && rsp.getRet()==0){ //发送成功
					ClientSession.rootNode.friendManager.refreshGroupInfo(groupId);
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}else{ //发送失败
					if(handler!=null){
						handler.sendEmptyMessage(1);
					}
				}
			}
		};
		//构建包体
		PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
		builder.setName(groupName);		
		ClientSession.rootNode.friendManager.sendGroupUpdate(groupId, builder,409,callback);
	}

}
