/*
 * Shows a three-page intro in a ViewPager. Tapping the finish button or the image on the last page
 * opens the sign-in screen, stores "hasGuide" as true in preferences and closes the guide. The
 * adapter reuses the same three pre-inflated page views, adding them to the container and removing
 * them by position.
 */
package com.dalsalix.messenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.util.ArrayList;

public class GuideActivity extends BaseAct {
	private ViewPager pager;
	private ArrayList<View> pages;
	private ViewGroup rootView;
	private ImageView endGuideImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_guide);
		LayoutInflater layout = getLayoutInflater();
		pages =  new ArrayList<View>();
		pages.add(layout.inflate(R.layout.guide_viewpager1, null));
		pages.add(layout.inflate(R.layout.guide_viewpager2, null));
		pages.add(layout.inflate(R.layout.guide_viewpager3, null));
		
		// The layout is inflated a second time here. The pager and finish button looked up from
		// this copy are the ones that get wired, and this copy is what the later setContentView
		// shows.
		rootView = (ViewGroup)layout.inflate(R.layout.act_guide, null);
		pager = (ViewPager)rootView.findViewById(R.id.guidePages);
		// The end image comes from the last page in the list, so adding or reordering pages
		// changes which page carries it.
		endGuideImage = (ImageView)pages.get(pages.size()-1).findViewById(R.id.end_guide);
		rootView.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this,
						IMESignInWindowControllerFlavor.class));
				PreferencesManager.getInstance().putBoolean("hasGuide", true);
				finish();
			}
		});
		endGuideImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this,
						IMESignInWindowControllerFlavor.class));
				PreferencesManager.getInstance().putBoolean("hasGuide", true);
				finish();
			}
		});
		setContentView(rootView);
		pager.setAdapter(new GuidePagerAdapter());
	}
	class GuidePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view==object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no pager state across recreation, and restoreState ignores
			// whatever it receives.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pages.get(position));
		}

		/**
		 * The position indexes pages directly, so it has to stay below getCount.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void finishUpdate(View container) {

		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
}
