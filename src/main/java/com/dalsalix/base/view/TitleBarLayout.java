/*
 * Builds a title bar from its own layout: a center title and image, a back button on the left, and
 * a text button and a second image button on the right. Each button's click is relayed to a
 * listener field that callers can set or replace at any time, and a null field makes the click do
 * nothing. Optional XML attributes set the background, button images, title, right text and colors
 * at inflation; the setters adjust the same views afterwards.
 */
package com.dalsalix.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.R;
import unnamed.ViewUtils;

public class TitleBarLayout extends FrameLayout{

	private TextView centerTitle;
	private ImageView leftButton;
	private TextView rightText;
	private ImageView rightButton2;
	private RelativeLayout titleLayout;
	private ImageView centerImage;
	/**
	 * These three listeners start null; the click handlers set in initView read them on each
	 * click.
	 */
	private OnClickListener backClickListener;
	private OnClickListener rightClickListener;
	private OnClickListener rightTwoClickListener;

	public TitleBarLayout(Context context) {
		super(context);
		initView(context, null);
	}

	public TitleBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// The layout is inflated straight into this view, so the child lookups below search it.
		View.inflate(getContext(), R.layout.titlebar_layout, this);
		titleLayout = (RelativeLayout)findViewById(R.id.layout_title);
		centerTitle = (TextView)findViewById(R.id.titlebar_center);
		leftButton = (ImageView)findViewById(R.id.titlebar_leftbutton);
		rightText = (TextView)findViewById(R.id.titlebar_rightbutton);
		rightButton2 = (ImageView)findViewById(R.id.titlebar_rightbutton2);
		centerImage = (ImageView)findViewById(R.id.titlebar_center_image);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(backClickListener != null){
					backClickListener.onClick(v);
				}
			}
		});
		rightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rightClickListener != null){
					rightClickListener.onClick(v);
				}
			}
		});
		rightButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rightTwoClickListener != null){
					rightTwoClickListener.onClick(v);
				}
			}
		});

		// attrs is null only on the code constructor, which keeps the layout's defaults.
		if(attrs != null){
			TypedArray tarr = context.obtainStyledAttributes(attrs, R.styleable.TitleBarLayout);
			// -1 marks an attribute that is absent or not a resource reference.
			int bgResId = tarr.getResourceId(R.styleable.TitleBarLayout_background, -1);
			if(bgResId != -1){
				titleLayout.setBackgroundResource(bgResId);
			}
			Drawable leftButtonDrawable = tarr.getDrawable(R.styleable.TitleBarLayout_leftButton);
			if(leftButtonDrawable != null){
				leftButton.setImageDrawable(leftButtonDrawable);
			}
			Drawable rightButtonDrawable = tarr.getDrawable(R.styleable.TitleBarLayout_rightButton);
			if(rightButtonDrawable != null){
				// A right button drawable becomes the background of the right text view and makes
				// it visible.
				ViewUtils.setVisible(rightText);
				rightText.setBackgroundDrawable(rightButtonDrawable);
			}
			int titleResId = tarr.getResourceId(R.styleable.TitleBarLayout_centerTitle, -1);
			String title = null;
			// The title may be a string resource or literal text: with no resource id the literal
			// is read, and a null result leaves the layout's title unchanged.
			if(titleResId == -1){
				title = tarr.getString(R.styleable.TitleBarLayout_centerTitle);
			}else{
				title = getResources().getString(tarr.getResourceId(R.styleable.TitleBarLayout_centerTitle, -1));
			}
			if(title != null){
				centerTitle.setText(title);
			}
			int colorResId = tarr.getResourceId(R.styleable.TitleBarLayout_centerTitleColor, -1);
			// Only resource references are applied; a literal color value yields -1 and is
			// skipped.
			if(colorResId != -1){
				centerTitle.setTextColor(getResources().getColor(colorResId));
			}
			int colorResId2 = tarr.getResourceId(R.styleable.TitleBarLayout_rightTextColor, -1);
			if(colorResId2 != -1){
				// A color state list lets the right text change color with its pressed or enabled
				// state.
				rightText.setTextColor(getResources().getColorStateList(colorResId2));
			}
			int rightResId = tarr.getResourceId(R.styleable.TitleBarLayout_rightText, -1);
			String right = null;
			if(rightResId == -1){
				right = tarr.getString(R.styleable.TitleBarLayout_rightText);
			}else{
				right = getResources().getString(tarr.getResourceId(R.styleable.TitleBarLayout_rightText, -1));
			}
			if(right != null){
				ViewUtils.setVisible(rightText);
				rightText.setText(right);
			}
			// Recycled only after every attribute has been read.
			tarr.recycle();
		}
	}

	public void setTitleBarBackground(int id){
		titleLayout.setBackgroundResource(id);
		invalidate();
	}
	public void setBackgroundAlpha(int alpha){
		// Clamps to the 0 to 255 drawable alpha range, so 300 becomes 255 and -5 becomes 0; the
		// title layout must have a background, or getBackground returns null.
		if(alpha > 255){
			titleLayout.getBackground().setAlpha(255);
		}else if(alpha < 0){
			titleLayout.getBackground().setAlpha(0);
		}else{
			titleLayout.getBackground().setAlpha(alpha);
		}
	}
	public void setAllBackgroundAlpha(int alpha){
		// Crossfades the bar: as alpha rises, the background and title fade in while the left and
		// right button backgrounds fade out. For alpha 51 the bar gets 51, the title 0.2 and both
		// button backgrounds 204; values outside 0 to 255 act as the nearest end. Both buttons
		// need background drawables.
		if(alpha > 255){
			titleLayout.getBackground().setAlpha(255);
			centerTitle.setAlpha(1f);
			leftButton.getBackground().setAlpha(0);
			rightText.getBackground().setAlpha(0);
		}else if(alpha < 0){
			titleLayout.getBackground().setAlpha(0);
			centerTitle.setAlpha(0f);
			leftButton.getBackground().setAlpha(255);
			rightText.getBackground().setAlpha(255);
		}else{
			titleLayout.getBackground().setAlpha(alpha);
			centerTitle.setAlpha(alpha/255f);
			rightText.getBackground().setAlpha(255-alpha);
			leftButton.getBackground().setAlpha(255-alpha);
		}
	}
	public void setTitle(int id){
		centerTitle.setText(getResources().getString(id));
	}
	public void setTitleAlpha(float alpha){
		centerTitle.setAlpha(alpha);
	}
	public void setTitle(CharSequence s){
		centerTitle.setText(s);
	}
	/**
	 * Setting right text also makes the right text view visible, which setRightImage does not do.
	 */
	public void setRightText(int id){
		ViewUtils.setVisible(rightText);
		rightText.setText(getResources().getString(id));
	}
	public void setRightText(String s){
		ViewUtils.setVisible(rightText);
		rightText.setText(s);
	}
	public void setRightTextEnabled(boolean enabled){
		rightText.setEnabled(enabled);
	}
	/**
	 * Same effect as setRightTextEnabled.
	 */
	public void setRightEnabled(boolean enabled){
		rightText.setEnabled(enabled);
	}
	public void setBackImage(int id){
		leftButton.setImageResource(id);
	}
	/**
	 * The image is set as the right text view's background, not as an image, and its visibility is
	 * left as it is.
	 */
	public void setRightImage(int id){
		rightText.setBackgroundResource(id);
	}
	public void setRightImage(Drawable drawable){
		rightText.setBackgroundDrawable(drawable);
	}
	public void setRightTwoImage(int id){
		rightButton2.setImageResource(id);
	}
	public void setRightTwoImage(Drawable drawable){
		rightButton2.setImageDrawable(drawable);
	}
	public void hideRightText(){
		rightText.setVisibility(View.GONE);
	}
	/**
	 * Same effect as hideRightText.
	 */
	public void hideRightTextButton(){
		rightText.setVisibility(View.GONE);
	}
	public void showRightText(){
		rightText.setVisibility(View.VISIBLE);
	}
	public void showRightTwoButton(){
		rightButton2.setVisibility(View.VISIBLE);
	}
	public void hideRightTwoButton(){
		rightButton2.setVisibility(View.GONE);
	}
	public void setCenterTitleColor(int colorId){
		centerTitle.setTextColor(getResources().getColor(colorId));
	}
	public void setRightButtonTextColor(int colorId){
		rightText.setTextColor(getResources().getColorStateList(colorId));
	}
	/**
	 * Setting a center image also makes it visible.
	 */
	public void setCenterImage(int id){
		centerImage.setVisibility(View.VISIBLE);
		centerImage.setImageResource(id);
	}
	public void setCenterImage(Drawable drawable){
		centerImage.setVisibility(View.VISIBLE);
		centerImage.setImageDrawable(drawable);
	}
	public void setCenterImageAlpha(float alpha){
		centerImage.setAlpha(alpha);
	}

	public void setOnBackClickListener(OnClickListener onBackClickListener){
		this.backClickListener = onBackClickListener;
	}

	public void setOnRightClickListener(OnClickListener onRightClickListener){
		this.rightClickListener = onRightClickListener;
	}
	public void setOnRightTwoClickListener(OnClickListener onRightTwoClickListener){
		this.rightTwoClickListener = onRightTwoClickListener;
	}
	/**
	 * Writes the same field as setOnRightClickListener, so whichever is called last wins.
	 */
	public void setOnRightTextClickListener(OnClickListener onRightClickListener){
		this.rightClickListener = onRightClickListener;
	}
}
