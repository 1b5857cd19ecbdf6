/*
 * Hosts a live-class player screen: it builds a Player, binds its video and document views, and
 * joins a room described either by a built-in test setup or by JSON passed in the launching
 * Intent. The video and document views share two slots, the main area (child 0 of rootLayout) and
 * a draggable small window (child 0 of smallWindowLayout), and videoSwapped records which view
 * sits where. Rotating the device toggles between a 200dp-high portrait layout and a full-screen
 * landscape layout, and screenMode tracks which one is active. Three dialogs (status, error, vote)
 * are driven by player callbacks, and each callback dismisses the other two before showing its
 * own.
 */
package gensee.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.player.Player;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.view.GSVideoView.RenderMode;

import gensee.frag.PlayerChatFrag;
import gensee.widget.MoveWindowLayout;
import gensee.widget.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ErrorDialog;
import unnamed.StatusDialog;
import unnamed.VoteDialog;
import unnamed.PlayEventHandler;
import unnamed.DialogHelper;
import unnamed.ViewUtils;

public class GenseePlayerActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Static, so its value is shared across activity instances and outlives any single one;
	 * onClick flips it when the small-window button is tapped.
	 */
	public static boolean smallWindowVisible = true;

	// 1 = portrait, 2 = landscape (full screen)
	public static int screenMode = 1;

	/**
	 * Static and created in initViews, so it is non-null only after an instance has run onCreate;
	 * the retry button shows it.
	 */
	public static Dialog loadingDialog;

	private Player player;
	private InitParam initParam;
	private PlayEventHandler joinController;

	private int videoHeight;

	private FrameLayout videoContainer;

	private boolean showTest;

	private VoteDialog voteDialog;
	private StatusDialog statusDialog;
	private ErrorDialog errorDialog;

	private FrameLayout bottomLayout;

	private LinearLayout backLayout;
	private LinearLayout operationLayout;
	private ImageView maxIcon;
	private ImageView switchWindowIcon;
	private ImageView smallWindowIcon;
	private TextView titleText;

	private RelativeLayout rootLayout;
	private MoveWindowLayout smallWindowLayout;

	private GSVideoView videoView;
	private GSDocViewGx docView;

	private PlayerChatFrag chatFrag;
	/**
	 * True when the video view sits in the small window and the document view fills the main area;
	 * swapViews reads it to decide which view goes into each slot.
	 */
	private boolean videoSwapped;
	/**
	 * Tracks the overlay state so a tap on the root layout can toggle between showControls and
	 * hideControls.
	 */
	private boolean controlsVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: initPlayer must create the player before initViews attaches
		// views to it, and initViews must find titleText before joinFromIntent sets the title.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(AppResources.Layouts.act_player_live);
		readTestFlag();
		initPlayer();
		initViews();

		if (showTest) {
			joinTestRoom();
		} else {
			joinFromIntent();
		}
		// These listeners are attached after the join call, and both objects already exist because
		// initPlayer created them.
		player.setOnChatListener(chatFrag);
		player.setOnVoteListener(voteDialog);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void initViews() {
		loadingDialog = DialogHelper.createLoadingDialog(this, "正在重新连接...");
		videoView = (GSVideoView) findViewById(AppResources.Ids.view_videoview);
		videoView.setRenderMode(RenderMode.RM_ADPT_XY);
		// The player renders into these views from here on, so swapViews can move them between
		// parents without re-attaching them to the player.
		player.setGSVideoView(videoView);
		docView = (GSDocViewGx) findViewById(AppResources.Ids.view_gsdocviewgx);
		docView.forbidZoomGestrue(true);
		player.setGSDocViewGx(docView);

		maxIcon = (ImageView) findViewById(AppResources.Ids.iv_max);
		findViewById(AppResources.Ids.rl_max).setOnClickListener(this);
		switchWindowIcon = (ImageView) findViewById(AppResources.Ids.iv_switch_window);
		findViewById(AppResources.Ids.rl_switch_window).setOnClickListener(
				this);
		smallWindowIcon = (ImageView) findViewById(AppResources.Ids.iv_samll_window);
		findViewById(AppResources.Ids.rl_samll_window)
				.setOnClickListener(this);
		findViewById(AppResources.Ids.btn_try_connect).setOnClickListener(this);
		
		backLayout = (LinearLayout) findViewById(AppResources.Ids.layout_back);
		backLayout.setOnClickListener(this);
		operationLayout = (LinearLayout) findViewById(AppResources.Ids.layout_operation);
		titleText = (TextView) findViewById(AppResources.Ids.tv_video_title);
		bottomLayout = (FrameLayout) findViewById(AppResources.Ids.layout_bottom);
		videoContainer = (FrameLayout) findViewById(AppResources.Ids.view_layout);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		videoHeight = ViewUtils.dp2px(this, 200.0F);
		layoutParams.height = videoHeight;
		videoContainer.setLayoutParams(layoutParams);

		rootLayout = (RelativeLayout) findViewById(AppResources.Ids.rl_layout);
		// Returning false leaves the event unconsumed, so the click listener below still receives
		// the tap after the soft keyboard is hidden.
		rootLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ViewUtils.hideSoftInput(GenseePlayerActivity.this);
				}
				return false;
			}
		});

		rootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (controlsVisible) {
					hideControls();
				} else {
					showControls();
				}
			}
		});

		smallWindowLayout = (MoveWindowLayout) findViewById(AppResources.Ids.layout_small_play);
		smallWindowLayout
				.setSingleTapUpListener(new MoveWindowLayout.OnSingleTapUpListener() {

					@Override
					public void onTap() {
						// Flips the swap flag before swapViews, which reads the flag to choose the
						// new arrangement.
						if (videoSwapped) {
							videoSwapped = false;
						} else {
							videoSwapped = true;
						}
						swapViews();
					}
				});

		FrameLayout config_layout = (FrameLayout) findViewById(AppResources.Ids.layout_chat);

		OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// While the vote dialog is showing, layout changes do not resize the small
				// window's drag bounds.
				if (voteDialog == null || !voteDialog.isShowing()) {
					smallWindowLayout
							.setTotalWidth(((FrameLayout) findViewById(AppResources.Ids.layout_chat))
									.getWidth());
					// The height bound is updated only when the chat fragment reports a non-zero
					// bottom height; for example, a 1000px chat frame with a 120px bottom area
					// gives a height bound of 880px.
					if (chatFrag != null && chatFrag.getBottomHeight() != 0) {
						smallWindowLayout
								.setTotalHeight(((FrameLayout) findViewById(AppResources.Ids.layout_chat))
										.getHeight()
										- chatFrag.getBottomHeight());
					}
				}

			}
		};

		config_layout.addOnLayoutChangeListener(onLayoutChangeListener);
		// Showing the controls also schedules their automatic hide after five seconds.
		showControls();
	}

	/**
	 * Assumes child 0 of both rootLayout and smallWindowLayout is always the video or document
	 * view. Each call removes both, then re-adds them: when swapped, the video goes to the small
	 * window and the document to the main area, and the reverse when not swapped.
	 */
	public void swapViews() {
		if (videoSwapped) {
			rootLayout.removeViewAt(0);
			smallWindowLayout.removeViewAt(0);
			smallWindowLayout.addView(videoView, 0);
			rootLayout.addView(docView, 0);
		} else {
			rootLayout.removeViewAt(0);
			smallWindowLayout.removeViewAt(0);
			smallWindowLayout.addView(docView, 0);
			rootLayout.addView(videoView, 0);
		}
	}

	/**
	 * Hiding also cancels any pending auto-hide message, so a manual hide and the timer do not run
	 * twice.
	 */
	private void hideControls() {
		controlsVisible = false;
		operationLayout.setVisibility(View.GONE);
		backLayout.setVisibility(View.GONE);

		Animation topUpAnimation = AnimationUtils.loadAnimation(this,
				AppResources.Anim.push_up_out_x);
		topUpAnimation.setFillBefore(true);
		// With fill-after set, the end state of the exit animation stays applied to the views.
		topUpAnimation.setFillAfter(true);
		operationLayout.startAnimation(topUpAnimation);

		Animation bottomUpAnimation = AnimationUtils.loadAnimation(this,
				AppResources.Anim.push_up_out_back);
		bottomUpAnimation.setFillBefore(true);
		bottomUpAnimation.setFillAfter(true);
		backLayout.startAnimation(bottomUpAnimation);

		hideHandler.removeMessages(1);
	}

	/**
	 * Message 1 is the only one handled; showControls posts it with a 5000ms delay to hide the
	 * overlay.
	 */
	Handler hideHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				hideControls();
				break;
			}
		};
	};

	private void showControls() {
		controlsVisible = true;
		operationLayout.setVisibility(View.VISIBLE);
		backLayout.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(this,
				AppResources.Anim.push_up_in_x);
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		operationLayout.startAnimation(animation);

		Animation animation2 = AnimationUtils.loadAnimation(this,
				AppResources.Anim.push_up_in_back);
		animation2.setFillBefore(true);
		animation2.setFillAfter(true);
		backLayout.startAnimation(animation2);

		// This pending message is what makes the overlay disappear five seconds after it is shown,
		// unless hideControls removes it first.
		hideHandler.sendMessageDelayed(hideHandler.obtainMessage(1), 5000);
	}

	private void readTestFlag() {
		Intent intent = getIntent();
		// When the extra is missing, the default of false selects the Intent JSON path in
		// onCreate.
		showTest = intent.getBooleanExtra("isShowTest", false);
	}

	private void joinTestRoom() {
		initParam = new InitParam();
		initParam.setDomain("live.example");
		initParam.setNumber("YOUR_ROOM_NUMBER");
		initParam.setJoinPwd("YOUR_JOIN_PASSWORD");
		// The device model is used as the nickname, so no user input is needed for this path.
		initParam.setNickName(android.os.Build.MODEL);
		initParam.setServiceType(ServiceType.TRAINING);
		joinLive();
	}

	private void joinFromIntent() {
		String data = getIntent().getStringExtra("join_live_data");
		try {
			// Fields are read with optString, so a missing key yields an empty string rather than
			// an exception; only malformed JSON reaches the catch block.
			JSONObject jsonObject = new JSONObject(data);
			String nickName = jsonObject.optString("nickname");
			String domain = jsonObject.optString("domain");
			String number = jsonObject.optString("room_id");
			String password = jsonObject.optString("secret");
			String serviceType = jsonObject.optString("domain_type");
			String k = jsonObject.optString("k");
			initParam = new InitParam();
			initParam.setDomain(domain);
			initParam.setNumber(number);
			initParam.setJoinPwd(password);
			initParam.setNickName(nickName);
			initParam.setK(k);

			// A domain_type value other than these three makes no setServiceType call.
			if ("training".equals(serviceType)) {
				initParam.setServiceType(ServiceType.TRAINING);
			} else if ("webcast".equals(serviceType)) {
				initParam.setServiceType(ServiceType.WEBCAST);
			} else if ("meeting".equals(serviceType)) {
				initParam.setServiceType(ServiceType.ST_MEETING);
			}

			// The title is set after the join call has been made, and a JSON failure skips both
			// the join and the title.
			joinLive();
			String title = jsonObject.optString("topic_title");
			titleText.setText(title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initPlayer() {
		player = new Player();
		chatFrag = PlayerChatFrag.newInstance(player);
		// The chat fragment is placed into the layout_chat frame, whose size changes drive the
		// small window's bounds in initViews.
		getSupportFragmentManager().beginTransaction()
				.add(AppResources.Ids.layout_chat, chatFrag).commit();

		statusDialog = new StatusDialog(GenseePlayerActivity.this, player,
				AppResources.Style.msgDialog);
		statusDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming BACK keeps this dialog from being dismissed with the back key; the
				// error and vote dialogs below do the same.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		errorDialog = new ErrorDialog(GenseePlayerActivity.this,
				AppResources.Style.msgDialog);
		errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		voteDialog = new VoteDialog(this, player, new VoteDialog.OnSubmitListener() {
			@Override
			public void onSubmit() {
				// After a vote is submitted, any status or error dialog is closed.
				if (statusDialog.isShowing()) {
					statusDialog.dismiss();
				}
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
			}
		}, AppResources.Style.DownToUpSlideDialog);

		voteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	private void joinLive() {
		// Each call creates a fresh PlayEventHandler and joins again, which is how the retry
		// button reconnects. The rollcall callback dismisses the error and vote dialogs before
		// showing the status, and the lottery callback dismisses the status and vote dialogs
		// before showing the error, so each callback leaves only its own dialog showing among the
		// three.
		joinController = new PlayEventHandler(this, new PlayEventHandler.RollcallListener() {
			@Override
			public void onRollcall2(int playType) {
				if (errorDialog.isShowing()) {
					errorDialog.dismiss();
				}
				if (voteDialog.isShowing()) {
					voteDialog.dismiss();
				}
				statusDialog.showStatus(playType);
			}
		}, new PlayEventHandler.LotteryListener() {

			@Override
			public void onLottery2(int playType, String msg) {
				if (statusDialog.isShowing()) {
					statusDialog.dismiss();
				}
				if (voteDialog.isShowing()) {
					voteDialog.dismiss();
				}
				errorDialog.showError(playType, msg);
			}
		});
		player.join(getApplicationContext(), initParam, joinController);
	}

	@SuppressWarnings("deprecation")
	private void enterFullScreen() {
		// Hides the bottom panel so the video container, now match-parent, fills the screen.
		bottomLayout.setVisibility(View.GONE);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoContainer.setLayoutParams(layoutParams);
		screenMode = 2;

		maxIcon.setImageResource(AppResources.Drawables.icon_video_size);

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// In full screen the switch button replaces the small-window button, because the small
		// window's view is hidden below.
		findViewById(AppResources.Ids.rl_switch_window).setVisibility(View.VISIBLE);
		findViewById(AppResources.Ids.rl_samll_window).setVisibility(View.GONE);

		// Hides whichever view is in the small window: the document when not swapped, the video
		// when swapped.
		if (!videoSwapped) {
			docView.setVisibility(View.GONE);
		} else {
			videoView.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void exitFullScreen() {
		bottomLayout.setVisibility(View.VISIBLE);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ViewUtils.restoreSystemUi(this);
		// Restores the same 200dp height that initViews used, replacing the match-parent size set
		// by enterFullScreen.
		videoHeight = ViewUtils.dp2px(this, 200.0F);
		layoutParams.height = videoHeight;
		videoContainer.setLayoutParams(layoutParams);
		screenMode = 1;

		maxIcon.setImageResource(AppResources.Drawables.icon_full_size);

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		findViewById(AppResources.Ids.rl_switch_window).setVisibility(View.GONE);
		findViewById(AppResources.Ids.rl_samll_window).setVisibility(View.VISIBLE);

		// Both views are made visible again, undoing whatever enterFullScreen or the switch button
		// hid.
		if (docView.getVisibility() == View.GONE) {
			docView.setVisibility(View.VISIBLE);
		}

		if (videoView.getVisibility() == View.GONE) {
			videoView.setVisibility(View.VISIBLE);
		}
	}

	private void releasePlayer() {
		// Called from onDestroy; leave runs before release.
		player.leave();
		player.release(getApplicationContext());
	}

	@Override
	public void onBackPressed() {
		// In landscape mode, back requests portrait instead of leaving; the resulting
		// configuration change reaches onConfigurationChanged, which calls exitFullScreen.
		if (screenMode == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			MessageDialog.Builder builder = new MessageDialog.Builder(this);
			builder.setTitle("正在离开课堂");
			builder.setMessage("正在离开课堂哦，再看一会吧");
			builder.setPositiveButton("离开", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button finishes the activity, with RESULT_OK; the negative
					// button has an empty handler.
					setResult(RESULT_OK);
					finish();
				}
			});

			builder.setNegativeButton("再看看", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation alone drives the layout; the buttons and back key only request an
		// orientation and rely on this callback to apply it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullScreen();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		ViewUtils.hideSoftInput(GenseePlayerActivity.this);
		if (id == AppResources.Ids.rl_max) {
			int requestedOrientation = getRequestedOrientation();
			// A requested orientation of portrait or sensor-portrait switches to sensor-landscape,
			// and any other value, including sensor-landscape, switches to sensor-portrait.
			setRequestedOrientation(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					|| requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (id == AppResources.Ids.rl_samll_window) {
			if (smallWindowVisible) {
				smallWindowVisible = false;
				smallWindowLayout.setVisibility(View.GONE);
				smallWindowIcon.setImageResource(AppResources.Drawables.icon_open_small);
			} else {
				smallWindowVisible = true;
				smallWindowLayout.setVisibility(View.VISIBLE);
				smallWindowIcon.setImageResource(AppResources.Drawables.icon_close_small);
			}
		} else if (id == AppResources.Ids.rl_switch_window) {
			// In full screen only the main slot is visible, so the flag flip and visibility
			// changes pick which view is shown. swapViews then moves that view into the main area.
			if (videoSwapped) {
				videoSwapped = false;
				videoView.setVisibility(View.VISIBLE);
				docView.setVisibility(View.GONE);
			} else {
				videoSwapped = true;
				docView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
			}

			swapViews();
		} else if (id == AppResources.Ids.btn_try_connect) {
			joinLive();
			// loadingDialog was created in initViews and is shown here alongside the new join
			// attempt.
			loadingDialog.show();
		}else if (id == AppResources.Ids.layout_back){
			onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}
}
