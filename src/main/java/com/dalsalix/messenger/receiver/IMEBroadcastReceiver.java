/*
 * Reacts to connectivity changes and to boot or daemon wake-up broadcasts by syncing, reconnecting
 * or logging in again. On a connectivity change it syncs at once after a recorded outage, rechecks
 * after 30 s when already connected, and posts a state value of 4 when no network is available.
 * Boot and daemon broadcasts wait 60 s, then on a worker thread either reconnect the primary
 * channel (state 5) or retry login with stored credentials. A failed login whose status starts
 * with 401 clears the credentials and posts a kickoff event.
 */
package com.dalsalix.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dalsalix.foundation.notify.IMEKickoffNotifyService;
import com.dalsalix.messenger.ui.account.AccountPrefs;

import unnamed.AnalyticsFacade;
import unnamed.AppController;
import unnamed.AppState;
import unnamed.ChatInfo;
import unnamed.ClientSession;
import unnamed.Counter;
import unnamed.EventBus;
import unnamed.SessionManager;

public class IMEBroadcastReceiver extends BroadcastReceiver {
	/** 网络是否连接状态变量 **/
	private boolean networkConnected = true;
	private NetworkInfo networkInfo;
	/**
	 * Stored before the delayed login so that reloginWithToken can pass it on when credentials are
	 * missing.
	 */
	private Context pendingContext;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null
				&& intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {
			handleConnectivityChange(context);
		} else if (intent != null && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals("android.intent.action.imedaemonc"))) {
            pendingContext = context;
			// Created inside onReceive, so it posts to that thread's looper. The network work then
			// moves to a new thread so it does not block that looper.
			final Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppController.connState.value != 5) {
                                //密码验证登录
                                String indexKey = AccountPrefs.getInstance().getIndexKey();
                                // Both values must be non-empty before a login is attempted.
                                // Otherwise the wake-up does nothing.
                                String id = AccountPrefs.getInstance().resolvePayload(context);
                                if (!TextUtils.isEmpty(indexKey)
                                        && !TextUtils.isEmpty(id)) {
                                    reloginWithToken(indexKey, id);
                                }
                            } else {
                                try {
                                    ClientSession.primaryChannel.reconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            };

            // The 60 s delay puts the work after the broadcast has returned.
            handler.postDelayed(r, 60000);
		}
	}

	/**
	 * 处理网络状态
	 *
	 * @param context
	 */
	private void handleConnectivityChange(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = manager.getActiveNetworkInfo();
		// An available network after a recorded outage syncs straight away. If the receiver
		// already thought it was connected, it waits 30 s and syncs only if the connection state
		// is then 3.
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (!networkConnected) {
				networkConnected = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						syncAfterReconnect();
					}
				}).start();
			} else {
				final Handler handler = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (AppController.connState.value == 3) {
									// sync data
									syncAfterReconnect();
								}
							}
						}).start();
					}
				};
				handler.postDelayed(r, 30000);
			}
		} else {
			if (networkConnected) {
				networkConnected = false;
			}
            // A fresh Counter is both posted to session-bus subscribers and stored as the shared
            // connection state, so listeners and later state checks see the same value 4.
            Counter state = new Counter();
            state.value = 4;
            AppState.getSessionHandle().post(state);
            AppController.connState = state;
		}
	}

	private void syncAfterReconnect() {
		// Sync starts only when a root node exists and it holds a stored session id.
		if (ClientSession.rootNode != null) {
			String sessionId = ClientSession.rootNode.currentUser.getStoredXsid();
			if (!TextUtils.isEmpty(sessionId)) {
                ClientSession.rootNode.dbManager.startSync();
            }
        }
    }

	private void reloginWithToken(final String indexKey, final String id) {
		final String jid = SessionManager.getInstance().getCredential(SessionManager.CredentialType.JID);
		final String dsid = SessionManager.getInstance().getCredential(SessionManager.CredentialType.DSID);
		final String secret = SessionManager.getInstance().getCredential(SessionManager.CredentialType.SECRET);

		// All three stored credentials are needed. If any is empty, the login is skipped and only
		// AnalyticsFacade.onResume is called with the stored context.
		if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(dsid) || TextUtils.isEmpty(secret)) {
			AnalyticsFacade.getInstance().onResume(pendingContext);
			return;
		}

        new Thread(new Runnable() {

			@Override
			public void run() {
                // fetchXsid runs on its own thread, and saveSession, onLoginSucceeded and
                // loadOrgList follow only on success with a non-empty token.
                ChatInfo c = ClientSession.rootNode.loginManager.fetchXsid(jid, dsid, secret);
                if (c.isSuccess()) {
                    String token = ClientSession.rootNode.loginManager.saveSession(jid, c.getChatId(), c
                            .getCreateTime());
                    if (!TextUtils.isEmpty(token)) {
                        ClientSession.rootNode.loginManager.onLoginSucceeded();
                        ClientSession.rootNode.groupManager.loadOrgList("-1");
                    }
                } else {
                    String statusCode = c.getStatusCode();
                    if (statusCode.startsWith("401")) {
                        IMEKickoffNotifyService.KickoffEvent event = new IMEKickoffNotifyService.KickoffEvent();
                        event.time = c.getUpdateTime();
                        event.errorMessage = c.getTitle();
                        event.kickoffDeviceName = c.getExtra();
                        // Credentials are cleared before the kickoff event is posted, so any
                        // subscriber reacting to it already sees the logged-out state.
                        SessionManager.getInstance().clearCredentials();
                        EventBus.getInstance().post(event);
                    }
			}
			}
        }).start();
    }
}
