/*
 * Shows a chat's images in a ViewPager, with an "n/total" position title and a slide-up options
 * dialog. onCreate reads the "jid" extra and starts a thread that queries MessagePacketDatabase.
 * The loaded list is posted as message 100 to messageHandler, which builds one MessageAttachment
 * per message, fills or refreshes the pager adapter and jumps to the message matching the "id"
 * extra. After that, onPageSelected keeps currentPosition and the title in step with swiping. The
 * menu key or the title bar's right button opens the dialog.
 */
package com.dalsalix.messenger.ui.picture;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;
import unnamed.MessageAttachment;
import unnamed.PictureMoreDialog;
import unnamed.ChatMessage;
import unnamed.MessagePacketDatabase;

public class PhotoGalleryAct extends BaseFragmentAct implements ViewPager.OnPageChangeListener {

	/**
	 * 1-based position shown in the title; 0 means no page has been shown yet, which lets the
	 * first load choose the start page.
	 */
	private int currentPosition = 0;
	/**
	 * Appended to on every load; the adapter keeps its own copy.
	 */
	private List<MessageAttachment> photoList = new ArrayList<MessageAttachment>();
	private String chatJid;
	private TitleBarLayout titleBar;
	private PictureMoreDialog optionsDialog;

	public TitleBarLayout getTitleBar() {
		return titleBar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.act_picture_gallery);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoGalleryAct.this.finish();
				
			}
		});
		optionsDialog = new PictureMoreDialog(PhotoGalleryAct.this, ResourceIds.style.DownToUpSlideDialog);
		optionsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on key release: the menu key closes an open dialog and consumes the
				// event, and other keys get default handling.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						if (optionsDialog.isShowing()) {
							optionsDialog.dismiss();
							return true;
						}
					}
				}
				return false;
			}
		});
		titleBar.setOnRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				optionsDialog.show();
			}
		});
		chatJid = getIntent().getStringExtra("jid");
		loadPhotos();
	}
	

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				List<ChatMessage> packets = (List<ChatMessage>) msg.obj;
				// Compared with each message's status below; if none matches, index stays 0 and
				// the first photo is shown.
				long dbID = getIntent().getIntExtra("id",-1);
				int index = 0;
				for(int i = 0 ; i < packets.size(); i++){
					ChatMessage work = packets.get(i);
					MessageAttachment messageinfo = new MessageAttachment();
					long id = work.status;
					// If several messages match, the last one wins.
					if(dbID == id){
						index = i;
					}
					// These values go to each page inside the serialized MessageAttachment.
					messageinfo.setSize(i);
		        	messageinfo.setTimeMillis(id);
					messageinfo.setMimeType(work.getImgBody().getImgurl());
					photoList.add(messageinfo);
				}
				ViewPager pager = (ViewPager) findViewById(ResourceIds.id.pager);
				// The first load creates the adapter; later loads replace its copy and notify it
				// of the change.
				if (pager.getAdapter() == null) {
					pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(),photoList));
				} else {
					((PhotoPagerAdapter) pager.getAdapter()).setPhotos(photoList);
				}
				// Only the first load jumps: a match at index 3 gives currentPosition 4, title
				// "4/N", and the pager on item 3 without animation.
				if(currentPosition == 0){
					currentPosition = index + 1;
					pager.setCurrentItem(index, false);
				}
				titleBar.setTitle(currentPosition + "/"
						+ photoList.size());
				// Set after the initial jump, so the title for that jump comes from
				// currentPosition set just above.
				pager.setOnPageChangeListener(PhotoGalleryAct.this);
				break;
			}
		};
	};
	private void loadPhotos(){
		// The query runs off the main thread; its result goes through messageHandler so pager work
		// happens on the main thread, whichever thread the listener is called on.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MessagePacketDatabase.PacketsLoadedListener listener = new MessagePacketDatabase.PacketsLoadedListener(){

					@Override
					public void onPacketsLoaded(List<ChatMessage> packets) {
						Message message = messageHandler.obtainMessage();
						message.what = 100;
						message.obj = packets;
						messageHandler.sendMessage(message);
					}
				};
				MessagePacketDatabase.queryPeerVoice(chatJid, listener);
			}
		}).start();
		
	}

	public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		private List<MessageAttachment> photos = new ArrayList<MessageAttachment>();

		public PhotoPagerAdapter(FragmentManager fm, List<MessageAttachment> photoList) {
			super(fm);
			// Copied so changes to the activity's list take effect only through setPhotos.
			photos.addAll(photoList);
		}

		public void setPhotos(List<MessageAttachment> photoList) {
			photos.clear();
			photos.addAll(photoList);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment with its attachment under "photo", since a
			// FragmentStatePagerAdapter may drop and rebuild pages away from the current one.
			MessageAttachment photo = photos.get(position);
			Bundle args = new Bundle();
			args.putSerializable("photo", photo);
			PhotoShowFragment f = new PhotoShowFragment();
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			return photos != null ? photos.size() : 0;
		}

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// The pager index is 0-based, so page 0 shows as "1/N".
		currentPosition = arg0+1;
		titleBar.setTitle((currentPosition) + "/" + photoList.size());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}


	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Opens the dialog only while it is closed; closing it with the menu key is handled by the
        // dialog's own key listener.
        if((keyCode == KeyEvent.KEYCODE_MENU) && (optionsDialog != null) && (!optionsDialog.isShowing())) {
        	optionsDialog.show();
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }

	public PictureMoreDialog getOptionsDialog() {
		return optionsDialog;
	}
}
