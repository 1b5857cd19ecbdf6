/*
 * Confirmation dialog for sending a share to one recipient. It shows the peer and the text; Cancel
 * dismisses it, and OK disables itself before calling sendMsg. Handler message 10 shows a success
 * toast, runs the callback and dismisses the dialog; message 11 shows a failure toast.
 */
package com.dalsalix.messenger.selectPerson;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import unnamed.Logger2;
import unnamed.ResourceIds;

/**
 * 把url当消息发出去
 */
public class ShareUrlDialog extends Dialog {

	String text;
	String jid;
	Boolean isMuc;

	public FinishCallback callback;

	/**
	 * Created with the dialog on the main thread, so messages posted here run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case 10:
				ToastAlone.showToast("分享成功!");
				callback.onFinish();
				if (isShowing())
					dismiss();
				break;
			case 11:
				ToastAlone.showToast("分享失败,请稍后再试!");
				break;
			default:
				break;
			}

		}
	};

	/**
	 * b is stored as isMuc. Callers pass either PersonItem.name or a jid-suffix test, and text
	 * already carries the link prefix.
	 */
	public ShareUrlDialog(Context context, int theme, Boolean b, String recvjid, String text, FinishCallback c) {
		super(context, theme);
		isMuc = b;
		jid = recvjid;
		this.text = text;
		callback = c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.dialog_send_url);

		((PeerInfoLayout) findViewById(ResourceIds.IdRes.peerInfoLayout)).setJid(jid, isMuc);
		((TextView) findViewById(ResourceIds.IdRes.sendUrlTxt)).setText("" + text);
		findViewById(ResourceIds.IdRes.sendUrlCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing())
					dismiss();
			}
		});
		findViewById(ResourceIds.IdRes.sendUrlOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling OK first stops a second tap from sending twice.
				findViewById(ResourceIds.IdRes.sendUrlOk).setEnabled(false);
				sendMsg();
			}
		});
	}

	void sendMsg() {
		// Both values come from the static fields SelectPersonAct sets for mode 1.
		Logger2.logError("url:" + SelectPersonAct.sendTitle);
		Logger2.logError("url:" + SelectPersonAct.sendUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}

}
