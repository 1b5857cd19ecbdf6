/*
 * A home-screen app bar that shows up to six tappable extension items in two forms: labelled icons
 * in the expanded bar, and a row of small icons plus a trailing "more" icon in the folded bar.
 * setExtensionData rebuilds both rows from the given items, or from flag placeholders when given
 * null. Scroll offsets from the inner AppBarLayout switch between the two toolbars and cross-fade
 * them, recording the result in appbarState. Every tap goes through ExtensionClickListener, which
 * reports a position and the matching item (or null) to one OnItemClickListener.
 */
package com.dalsalix.messenger.home.view.toolbarView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.util.ArrayList;

import unnamed.ExtensionData.ExtensionItem;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;

public class AppBarView extends RelativeLayout {

    private String[] menuLabels = { "缴费", "退费", "咨询", "学平险" };
    /**
     * Fallback icons for items with an empty icon string, indexed by position clamped to 3, so
     * positions 4 and 5 reuse the last entry.
     */
    private int[] menuIcons = { R.drawable.homepage_toolbar_pay, R.drawable.homepage_toolbar_class_money,
            R.drawable.homepage_toolbar_statistics, R.drawable.homepage_toolbar_resource };

    private int[] menuSmallIcons = { R.drawable.homepage_toolbar_pay_small, R.drawable.homepage_toolbar_class_money_small,
            R.drawable.homepage_toolbar_statistics_small, R.drawable.homepage_toolbar_resource_small };

    private final int defaultIcon = R.drawable.homepage_toolbar_pay;
    private final int defaultSmallIcon = R.drawable.homepage_toolbar_pay_small;

    private final int addIconRes = R.drawable.homepage_toolbar_add;

    /**
     * Starts as OPEN and is rewritten on every offset callback, so it reflects the last offset
     * reported.
     */
    private AppBarState appbarState = AppBarState.OPEN;

    private View primaryToolbar;
    private LinearLayout secondaryToolbar;

    private ImageView addIcon;
    private TextView searchView;

    private LinearLayout extensionContainer;
    private AppBarLayout appBarLayout;

    /**
     * Null while placeholders are shown, which makes every click report a null item.
     */
    private ArrayList<ExtensionItem> extensionData;
    private OnItemClickListener itemClickListener;

    public AppBarView(Context context) {
        this(context, null);
    }

    public AppBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Views must be looked up before bindListeners attaches listeners to them.
        initViews();
        bindListeners();
    }

    public void setExtensionData(ArrayList<ExtensionItem> data) {
        // Both rows are emptied before rebuilding, so repeated calls replace the items rather than
        // append to them.
        this.extensionData = null;
        this.extensionContainer.removeAllViews();
        this.secondaryToolbar.removeAllViews();

        if (data == null) {
            showPlaceholders();
        }
        else {
            showExtensions(data);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public AppBarState getAppbarState() {
        return appbarState;
    }

    private void initViews() {
        // Inflates the layout into this view, so the findViewById calls below find children of
        // this bar.
        inflate(getContext(), R.layout.homepage_toolbar_content, this);

        appBarLayout = (AppBarLayout)findViewById(R.id.homepage_app_bar);

        extensionContainer = (LinearLayout)findViewById(R.id.homepage_toolbar_extension_container);

        primaryToolbar = findViewById(R.id.homepage_toolbar1);
        secondaryToolbar = (LinearLayout)findViewById(R.id.homepage_toolbar2);

        addIcon = (ImageView)findViewById(R.id.homepage_toolbar_add);
        searchView = (TextView)findViewById(R.id.homepage_toolbar_search);
    }

    private void showPlaceholders() {
        // Each small placeholder is inserted at index 0 with position 3 - i, so the row ends as
        // positions 0,1,2,3 followed by the more icon.
        for (int i = 0; i < 4; i++) {
            addTextExtension("", "flag", i);
            if (i <= 4) {
                addSmallExtension("flag", 3 - i);
            }
        }

        addMoreIcon(4);
    }

    private void showExtensions(ArrayList<ExtensionItem> data) {
        this.extensionData = data;

        // Caps the item count at six; the click listener relies on every position it is given
        // being below data.size().
        int count = data.size() > 6 ? 6 : data.size();

        for (int i = 0; i < count; i++) {
            ExtensionItem item = data.get(i);

            addTextExtension(item.getTitle(), item.getIcon(), i);

            if (i <= 4) {
                // Small icons are added at index 0 in reverse order (min(count,5)−1−i), so the row
                // ends up in forward order. With count 6 it adds 4,3,2,1,0 and reads 0..4, so
                // only item 5 gets no small icon.
                int smallIndex = Math.min(count, 5) - 1 - i;
                addSmallExtension(data.get(smallIndex).getSmallIcon(), smallIndex);
            }
        }

        // Passes the number of small icons actually added (at most five), which addMoreIcon uses
        // to compute the more icon's left margin.
        addMoreIcon(count > 5 ? 5 : count);
    }

    private void addTextExtension(String title, String icon, int position) {
        TextView v = createTextView(title);
        loadTextIcon(v, icon, position);

        // Text items are appended, so the expanded row keeps data order.
        extensionContainer.addView(v);

        v.setOnClickListener(new ExtensionClickListener(position));
    }

    private void addSmallExtension(String icon, int position) {
        ImageView v = getSmallExtension();
        loadSmallIcon(v, icon, position);
        // Inserting at index 0 reverses the call order; callers pass positions in descending order
        // to get a forward row.
        secondaryToolbar.addView(v, 0);

        v.setOnClickListener(new ExtensionClickListener(position));
    }

    private void addMoreIcon(int itemCount) {
        ImageView moreIcon = getMoreIconView();
        // Position -1 marks the more icon, which never maps to an item.
        moreIcon.setOnClickListener(new ExtensionClickListener(-1));

        secondaryToolbar.addView(moreIcon);

        int iconSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_small_extension_icon_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_small_extension_margin);
        int toolbarMargin = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_margin);
        int toolbarLeftMargin = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar2_margin_left);

        int addSizeMargin = (iconSize + margin) * itemCount;
        int addSizeIconSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_add_icon_size);

        // Roughly the width taken by the small icons and the more icon itself, adjusted by the
        // toolbar margins. For example, with icon 24, margin 8, five items, add icon 24, toolbar
        // margin 16 and left margin 12 px: 160 + 24 + 16 - 12 = 188.
        int marginLeft = addSizeMargin + addSizeIconSize + toolbarMargin - toolbarLeftMargin;

        // Pushes the more icon towards the right edge, past the small icons in front of it
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)moreIcon.getLayoutParams();
        // On a 1080 px wide screen the example above gives a left margin of 892 px.
        p.leftMargin = getScreenWidth() - marginLeft;

        moreIcon.setLayoutParams(p);
    }

    private ImageView getMoreIconView() {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_add_icon_size);

        // The cast in addMoreIcon relies on these being LinearLayout params.
        LinearLayout.LayoutParams p =  new LinearLayout.LayoutParams(iconSize, iconSize);

        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(p);
        iv.setImageResource(R.drawable.homepage_toolbar_add);

        return iv;
    }

    private ImageView getSmallExtension() {
        int playSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_small_extension_icon_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_small_extension_margin);

        LinearLayout.LayoutParams p =  new LinearLayout.LayoutParams(playSize, playSize);
        p.leftMargin = margin;

        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(p);
        // A default image that loadSmallIcon replaces immediately.
        iv.setImageResource(R.drawable.homepage_toolbar_pay_small);

        return iv;
    }

    private TextView createTextView(String text) {
        int textSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_extension_text_size);
        int padding = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_extension_drawable_padding);

        // Zero width with weight 1 makes every text item share the row width equally.
        LinearLayout.LayoutParams p =  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        p.weight = 1;

        TextView tv = new TextView(getContext());
        tv.setLayoutParams(p);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setCompoundDrawablePadding(padding);
        tv.setGravity(Gravity.CENTER);
        // A default top icon that loadTextIcon replaces.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.homepage_toolbar_pay, 0, 0);

        return tv;
    }

    private void loadSmallIcon(ImageView iv, String icon, int position) {
        // The "flag" string is a marker used by showPlaceholders, not a URL.
        if ("flag".equals(icon)) {
            iv.setImageResource(R.drawable.appbar_flag);
        }
        else if (TextUtils.isEmpty(icon)) {
            // Clamps the position to the last index of menuSmallIcons. For example, position 5
            // uses index 3.
            int item = position > 3 ? 3 : position;
            iv.setImageResource(menuSmallIcons[item]);
        }
        else {
            // Any other non-empty string is handed to the image loader as an image source.
            ImageLoader.getInstance().displayImage(icon, iv);
        }
    }

    private void loadTextIcon(final TextView tv, String icon, int position) {
        if ("flag".equals(icon)) {
            applyIconRes(tv, R.drawable.appbar_flag);
        }
        else if (TextUtils.isEmpty(icon)) {
            int item = position > 3 ? 3 : position;
            applyIconRes(tv, menuIcons[item]);
        }
        else {
            // The icon arrives asynchronously. Until it does, or if loading fails, the flag
            // drawable is shown.
            ImageLoader.getInstance().displayImage(tv, icon, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(Drawable p) {
                    applyIconRes(tv, R.drawable.appbar_flag);
                }

                @Override
                public void onLoadingFailed(Drawable p) {
                    applyIconRes(tv, R.drawable.appbar_flag);
                }

                @Override
                public void onLoadingComplete(Bitmap p) {
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_extension_icon_size);
                    BitmapDrawable drawable = new BitmapDrawable(p);
                    // setCompoundDrawables draws nothing without bounds, so the bitmap is sized to
                    // the same square as the resource icons.
                    drawable.setBounds(0, 0, iconSize, iconSize);

                    tv.setCompoundDrawables(null, drawable, null, null);
                }
            });
        }
    }

    private void applyIconRes(TextView tv, int res) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_extension_icon_size);
        Drawable drawable = getResources().getDrawable(res);
        // Bounds are set explicitly so every top icon has the same size regardless of the
        // drawable's intrinsic size.
        drawable.setBounds(0, 0, iconSize, iconSize);
        tv.setCompoundDrawables(null, drawable, null, null);
    }

    private void bindListeners() {
        // Position -2 identifies the search field, and -1 the add icon, matching the more icon's
        // position.
        searchView.setOnClickListener(new ExtensionClickListener(-2));
        addIcon.setOnClickListener(new ExtensionClickListener(-1));

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Held as a float so the divisions below produce fractions rather than truncating.
                float totalScrollRange = appBarLayout.getTotalScrollRange();

                // An offset of zero means fully expanded.
                if (verticalOffset == 0) {
                    appbarState = AppBarState.OPEN;

                    showView(primaryToolbar);
                    hideView(secondaryToolbar);

                    primaryToolbar.setAlpha(1.0f);
                    extensionContainer.setAlpha(1.0f);

                } else if (Math.abs(verticalOffset) >= totalScrollRange) {
                    appbarState = AppBarState.FOLD;

                    showView(secondaryToolbar);
                    hideView(primaryToolbar);

                    secondaryToolbar.setAlpha(1.0f);
                    extensionContainer.setAlpha(0.0f);
                } else {
                    appbarState = AppBarState.SCROLL;

                    // Past the halfway point the folded toolbar fades in, before it the open one fades out
                    int valueOffset = (int) (totalScrollRange / 2 - Math.abs(verticalOffset));

                    if (valueOffset < 0) {
                        showView(secondaryToolbar);
                        hideView(primaryToolbar);

                        // Maps the second half of the scroll to 0..1 alpha. For offset -150 and
                        // range 200: (150 - 100) / 100 = 0.5.
                        float v = (Math.abs(verticalOffset) - totalScrollRange / 2) / (totalScrollRange / 2);
                        secondaryToolbar.setAlpha(v);
                    } else {
                        showView(primaryToolbar);
                        hideView(secondaryToolbar);

                        // Maps the first half of the scroll to fading out. For offset -40 and
                        // range 200: v = 0.4, so alpha is 0.6.
                        float v = Math.abs(verticalOffset) / (totalScrollRange/2);
                        primaryToolbar.setAlpha(1 - v);
                    }

                    // The expanded extension row fades across the whole range. For offset -150: 1
                    // - 0.75 = 0.25.
                    float v2 = Math.abs(verticalOffset) / (totalScrollRange);
                    extensionContainer.setAlpha(1 - v2);
                }
            }
        });
    }

    private void showView(View v) {
        // Only changes visibility when needed, so repeated offset callbacks do not reset a view
        // that is already showing.
        if (v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE){
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            // Uses GONE rather than INVISIBLE, so the hidden toolbar takes no layout space.
            v.setVisibility(View.GONE);
        }
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The default display width in pixels, used to place the more icon in addMoreIcon.
        return wm.getDefaultDisplay().getWidth();
    }

    private class ExtensionClickListener implements OnClickListener {

        /**
         * Non-negative values index extensionData; -1 and -2 are the more/add and search controls.
         */
        private int position;

        public ExtensionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener has been set.
            if (itemClickListener == null) {
                return;
            }

            // A null item is reported for negative positions, and for every tap while placeholders
            // are shown.
            ExtensionItem item = extensionData != null && position >= 0 ? extensionData.get(position) : null;

            itemClickListener.onItemClick(position, item);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, ExtensionItem item);
    }

    public enum AppBarState {
        /**
         * FOLD is fully collapsed, OPEN is fully expanded, and SCROLL is anywhere in between.
         */
        FOLD, OPEN, SCROLL;
    }
}
