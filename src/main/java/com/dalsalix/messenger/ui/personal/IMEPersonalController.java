/*
 * Shows the signed-in user's profile card (account, nickname, photo) and sends taps on the profile
 * rows to other screens. On each start it binds any cached user info for the current user's jid at
 * once and asks the cache to fetch fresh info asynchronously. The fresh copy arrives through
 * ShowVCardEvent, which keeps only events for the current user's jid and rebinds on the UI thread.
 * Both paths end in bindVCard, which needs the view references set in onViewCreated. onClick tells
 * the rows apart by view id, and sharing reuses one lazily built dialog.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.educationPayment.EducationPayControllerAct;
import com.dalsalix.messenger.ui.BaseFrag;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;
import com.taobao.weex.bug.WeexChildPageActivity;

import unnamed.ShareDialog;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;
import unnamed.ContactUtils;
import unnamed.ClientSession;
import unnamed.DisplayOptions;
import unnamed.ImageLoader;

/**
 *     我(我的)
 */
public class IMEPersonalController  extends BaseFrag implements View.OnClickListener{
	/**
	 * These stay null until onViewCreated runs; bindVCard checks tvImeNo so a call before then
	 * binds nothing.
	 */
	private ImageView ivPhoto;
	private TextView tvAccount, tvImeNo;
	private RelativeLayout viewChild;
	private TextView tvChildInfo;
	/**
	 * Built on the first share tap and kept, so later taps reuse the same dialog instead of
	 * creating another.
	 */
	private ShareDialog shareDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return View.inflate(getActivity(), R.layout.frag_personal, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
		tvAccount = (TextView) view.findViewById(R.id.tv_account);
		tvImeNo = (TextView) view.findViewById(R.id.tv_imeNo);
		viewChild = (RelativeLayout) view.findViewById(R.id.view_child);
		tvChildInfo = (TextView) view.findViewById(R.id.tv_Child_Info);
		// The row container and every row below share this fragment as their listener, so each new
		// row id also needs a case in onClick.
		viewChild.setOnClickListener(this);
		view.findViewById(R.id.ll_qr).setOnClickListener(this);
		view.findViewById(R.id.view_description).setOnClickListener(this);
		view.findViewById(R.id.view_orders).setOnClickListener(this);
		view.findViewById(R.id.view_remainder).setOnClickListener(this);
		view.findViewById(R.id.view_shareime).setOnClickListener(this);
		view.findViewById(R.id.view_safety).setOnClickListener(this);
		view.findViewById(R.id.view_settings).setOnClickListener(this);
		view.findViewById(R.id.view_feedback).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cached copy can be null, for example before any fetch has completed, which the check
		// below guards.
		UserInfo2 vCard = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
		// The fetch is started whether or not a cached copy exists; its result does not come back
		// here but through ShowVCardEvent.
		UserInfoCache.getInstance().fetchUserInfoAsync(ClientSession.rootNode.currentUser.userBuilder.getJid());
		if (vCard != null)
			bindVCard(vCard);
	}

	@Subscribe
	public void ShowVCardEvent(final VCardEvents.UserEvent event) {
		// The bus delivers on the posting thread, so the views are bound on the UI thread.
		if (event.user != null && getActivity() != null
				&& ClientSession.rootNode.currentUser.userBuilder.getJid().equals(event.user.jid)) {
			// Events for other jids, events with no user and events arriving while the fragment
			// has no activity are all dropped before this point.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bindVCard(event.user);
				}
			});
		}
	}

	/**
	 * Shared by onStart and the event handler; it returns early on a null card or before the views
	 * are bound.
	 */
	private void bindVCard(final UserInfo2 vCard) {
		if (vCard == null || tvImeNo == null) return;

		tvImeNo.setText("帐号：" +ContactUtils.jidToAccount(vCard.jid));
		tvAccount.setText(vCard.nickname);
		// With a photo URL the loader shows the same placeholder while loading and on failure, at
		// 120 by 120; without one the placeholder is set directly.
		if (!TextUtils.isEmpty(vCard.photoUrl)) {
			DisplayOptions op = new DisplayOptions.Builder()
					.showImageOnLoading(R.drawable.ic_contact_used)
					.showImageOnFail(R.drawable.ic_contact_used)
					.size(120, 120).build();
			ImageLoader.getInstance().displayImage(vCard.photoUrl, ivPhoto, op);
		} else
			ivPhoto.setImageResource(R.drawable.ic_contact_used);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_qr: {
				startActivity(new Intent(getActivity(),PersonalQRcodeAct.class));
				break;
			}
			case R.id.view_description: {			//简介
				startActivity(new Intent(getActivity(), VCardEditorAct.class));
				break;
			}
			case R.id.view_orders: {					//我的订单
				// Opens the orders screen with the extra mPayStatus set to 1; how that value is
				// read is decided by the receiving activity.
				startActivity(new Intent(getActivity(), EducationPayControllerAct.class).putExtra("mPayStatus", 1));
				break;
			}
			case R.id.view_remainder: {				//我的余额
				startActivity(new Intent(getActivity(), PersonalBalanceAct.class));
				break;
			}
			case R.id.view_shareime: {				//分享
				shareIme();
				break;
			}
			case R.id.view_safety: {					//安全
				startActivity(new Intent(getActivity(), PersonalSafetyAct.class));
				break;
			}
			case R.id.view_settings: {				//设置
				// Unlike the other rows, settings is started for a result, with request code 0.
				startActivityForResult(new Intent(getActivity(), SettingAct.class), 0);
				break;
			}
			case R.id.view_feedback:{              //意见反馈
				// Resolves the feedback page path from WeexPagePaths and opens it in WeexActivity;
				// the child row below follows the same pattern with its own path and start method.
				String path = WeexPagePaths.getInstance().getFeedbackPath();
				WeexActivity.start(getActivity(), path);

				break;
			}
			case R.id.view_child:{
				String path = WeexPagePaths.getInstance().getMyChildPath();
				WeexChildPageActivity.startChildPage(getActivity(), path);
				break;
			}
			default:
				break;
		}
	}
	private void shareIme() {
		// The share title is the app name and the link comes from a string resource; the subtitle
		// is fixed text and the last argument is passed as null.
		String title = getString(R.string.app_name);
		String linkUrl = getString(R.string.share_item_link);
		// Any exception while building or showing the dialog is caught and ignored, so a failed
		// share tap leaves the screen unchanged.
		try{
			if (shareDialog == null)
				shareDialog = new ShareDialog(getActivity(), R.style.loadingDialog);
			shareDialog.setShareData(linkUrl, title, "教育领域垂直服务平台", null);
			if (!shareDialog.isShowing())
				shareDialog.show();
		}catch (Exception e){}

	}
}
