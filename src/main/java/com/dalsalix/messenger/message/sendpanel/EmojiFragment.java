/*
 * Base for smiley input panels: a pager of grid pages with a row of checkbox dots that marks the
 * current page. Subclasses choose the smiley parser, the number of smileys per page, the column
 * count, and whether each page ends in a delete cell. Once the view exists, the parser's icon,
 * text and code arrays are sliced into pages using the same index ranges. The pager adapter builds
 * a grid for each page when needed, and one dot is added per page. Tapping a cell edits the send
 * panel in the hosting activity: the delete cell clears its input, and any other cell adds the
 * smiley's code as spanned text.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.CollectionUtils;
import com.dalsalix.messenger.utils.emoji.SmileyParser;
import com.dalsalix.messenger.widget.ForbidMoveGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ResourceIds;

public abstract class EmojiFragment extends BaseFrag {
    ViewPager pager;
    SmileyPagerAdapter adapter = null;
    LinearLayout indicatorLayout;
    /**
     * The dot that is currently checked, kept so the page listener can uncheck it before checking
     * the next one; it stays null until the first page is marked.
     */
    private CheckBox selectedBox = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.LayoutRes.smiley_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(ResourceIds.IdRes.pager);
        pager.setPageMargin(getResources().getDimensionPixelSize(
                ResourceIds.DimenRes.smileys_page_margin));
        indicatorLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.linear_viewpage);
        // The adapter has to exist before initPages runs, because the number of dots comes from
        // its page count.
        adapter = buildPageAdapter();
        initPages();
    }

    private void initPages() {
        if (adapter != null) {
            pager.setAdapter(adapter);
            // Adds one dot per page in page order, so child i of indicatorLayout stands for page
            // i, and onPageSelected depends on this. The size 25 and margin 5 are raw pixels.
            for (int i = 0; i < adapter.getCount(); i++) {
                CheckBox check = new CheckBox(getActivity());
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(25, 25);
                params.setMargins(5, 0, 5, 0);
                check.setLayoutParams(params);
                // A transparent button drawable hides the stock check mark, so the dot's
                // background resource is all that shows.
                check.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                check.setBackgroundResource(ResourceIds.DrawableRes.ic_original_image);
                check.setChecked(false);
                indicatorLayout.addView(check);
            }
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Unchecks the previous dot first, so only one dot stays checked.
                    if (selectedBox != null) selectedBox.setChecked(false);
                    CheckBox box = (CheckBox) indicatorLayout.getChildAt(i);
                    box.setChecked(true);
                    selectedBox = box;
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Checks page 0's dot directly and records it in selectedBox, so the first page change
            // can uncheck it.
            if (adapter.getCount() > 0) {
                pager.setCurrentItem(0);
                CheckBox box = (CheckBox) indicatorLayout.getChildAt(0);
                box.setChecked(true);
                selectedBox = box;
            }
        }
    }

    private SmileyPagerAdapter buildPageAdapter() {
        SmileyParser parser = this.getSmileyParser();
        // The icon count sets the page count; texts and codes are sliced with the same bounds.
        List<Integer> icons2 = CollectionUtils.asList(parser.getSmileyIcons());

        List<String> texts = null;
        // If reading the texts throws, texts stays null and the panel shows icons without names.
        try {
            texts = Arrays.asList(parser.getSmileyTexts());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // codes must have at least as many entries as the icons, or subList below throws.
        List<String> codes = Arrays.asList(parser.getmSmileyCodes());
        List<List<Integer>> pageIcons = new ArrayList<List<Integer>>();
        List<List<String>> pageTexts = new ArrayList<List<String>>();
        List<List<String>> pageCodes = new ArrayList<List<String>>();

        int i = 0, pageIndex = 0;
        int size = icons2.size();
        int pageSize = getPageSize();

        // Pages cover [0,n), [n,2n) and so on, where n comes from getPageSize; 45 icons with n =
        // 20 give [0,20), [20,40) and [40,45). The do-while body runs once even with no icons, so
        // there is always at least one page.
        do {
            int end = Math.min(i + pageSize, size);
            pageIcons.add(icons2.subList(i, end));
            // Texts are paged only when they match the icons one to one; otherwise pageTexts stays
            // empty and createPage uses the adapter that takes no names.
            if (texts != null && texts.size() == size) {
                pageTexts.add(texts.subList(i, end));
            }
            pageCodes.add(codes.subList(i, end));
            pageIndex++;
            i = pageIndex * pageSize;
        } while (i < size);

        return new SmileyPagerAdapter(pageIcons, pageTexts, pageCodes, isDeleteEnabled());
    }

    /**
     * When true, each page gets a trailing delete cell, and tapping a smiley calls setInputText on
     * the send panel instead of appendInputText.
     */
    abstract boolean isDeleteEnabled();

    abstract SmileyParser getSmileyParser();

    /**
     * Number of smileys per page, not counting the delete cell.
     */
    abstract int getPageSize();

    abstract int getColumnCount();

    /**
     * Grid adapter for one page, holding copies of the icon ids, names and codes at matching
     * positions. An optional delete cell is appended last, with the delete drawable, an empty name
     * and an empty code.
     */
    private class SmileyGridAdapter extends BaseAdapter {
        private List<Integer> icons = new ArrayList<Integer>();
        private List<String> texts = new ArrayList<String>();
        private List<String> codes = new ArrayList<String>();
        private boolean showDelete = true;

        @Override
        public Object getItem(int position) {
            return getSmileyCode(position);
        }

        public SmileyGridAdapter(List<Integer> icons, List<String> texts, List<String> codes, boolean showDelete) {
            this.icons.addAll(icons);
            this.texts.addAll(texts);
            this.codes.addAll(codes);
            this.showDelete = showDelete;
            if (showDelete) {
                this.icons.add(ResourceIds.DrawableRes.ic_del_btn);
                this.texts.add("");
                this.codes.add("");
            }
        }

        /**
         * Without names, texts ends up empty or holds only the delete cell's blank, so
         * getSmileyText returns an empty string for every smiley.
         */
        public SmileyGridAdapter(List<Integer> icons, List<String> codes, boolean showDelete) {
            this.icons.addAll(icons);
            this.codes.addAll(codes);
            this.showDelete = showDelete;
            if (showDelete) {
                this.icons.add(ResourceIds.DrawableRes.ic_del_btn);
                this.texts.add("");
                this.codes.add("");
            }
        }

        public boolean isDeleteEnabled() {
            return showDelete;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), ResourceIds.LayoutRes.smiley_griditem, null);
            }
            // Each cell gets the grid's measured height divided by getRowCount, so the rows share
            // the page height evenly.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / getRowCount());

            convertView.setLayoutParams(params);

            ((ImageView) convertView.findViewById(ResourceIds.IdRes.smiley_icon)).setImageResource((int) getItemId(position));
            String smileyName = getSmileyText(position);
            // An empty name, as the delete cell has, hides the label.
            if (!TextUtils.isEmpty(smileyName)) {
                ((TextView) convertView.findViewById(ResourceIds.IdRes.tv_smiley_name)).setText(smileyName);
            } else {
                ((TextView) convertView.findViewById(ResourceIds.IdRes.tv_smiley_name)).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        public String getSmileyCode(int position) {
            return codes.get(position);
        }

        public String getSmileyText(int position) {
            // Positions past the end of texts read as an empty string, which covers the
            // constructor that takes no names.
            return texts != null && texts.size() > position ? texts.get(position) : "";
        }

        @Override
        public long getItemId(int position) {
            return icons.get(position);
        }

        /**
         * Rows are the cell count divided by the column count, rounded up, but never fewer than
         * two. For example, 21 cells in 7 columns give 3 rows, while 5 cells in 7 columns give 1,
         * which is raised to 2 so a sparse page keeps half-height cells.
         */
        private int getRowCount() {
            int count;
            if (getCount() % getColumnCount() > 0) {
                count = getCount() / getColumnCount() + 1;
            } else {
                count = getCount() / getColumnCount();
            }
            return count >= 2 ? count : 2;//至少两排
        }

    }

    private class SmileyPagerAdapter extends PagerAdapter {
        /**
         * Per-page lists kept at matching page indices; pageTexts is empty when names could not be
         * paged.
         */
        private List<List<Integer>> pageIcons;
        private List<List<String>> pageTexts;
        private List<List<String>> pageCodes;
        private boolean showDelete = true;

        private SmileyPagerAdapter(List<List<Integer>> icons, List<List<String>> texts, List<List<String>> codes, boolean showDelete) {
            this.pageIcons = icons;
            this.pageTexts = texts;
            this.pageCodes = codes;
            this.showDelete = showDelete;
        }

        @Override
        public int getCount() {
            return pageIcons.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        public View createPage(ViewGroup parent, int position) {
            ForbidMoveGridView gridView = null;
            SmileyGridAdapter adapter = null;
            // An empty pageTexts means names were not paged, so this uses the constructor that
            // takes no names.
            if (pageTexts != null && pageTexts.size() > 0) {
                adapter = new SmileyGridAdapter(pageIcons.get(position), pageTexts.get(position), pageCodes.get(position), showDelete);
            } else {
                adapter = new SmileyGridAdapter(pageIcons.get(position), pageCodes.get(position), showDelete);
            }
            gridView = (ForbidMoveGridView) View.inflate(parent.getContext(), ResourceIds.LayoutRes.smiley_gridview, null);
            gridView.setNumColumns(getColumnCount());
            gridView.setAdapter(adapter);
            gridView.setScrollbarFadingEnabled(false);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid's context is cast to Activity to find the send panel, so the
                    // hosting activity's layout must contain a SendPanel with this id.
                    Activity activity = (Activity) parent.getContext();
                    // The delete cell is recognised by its item id matching the delete drawable's
                    // resource id.
                    if (parent.getAdapter().getItemId(position) == ResourceIds.DrawableRes.ic_del_btn) {

                        SendPanel sendPanel = (SendPanel) activity.findViewById(ResourceIds.IdRes.send_panel_bottom);
                        sendPanel.clearInput();

                    } else if (parent.getAdapter() instanceof SmileyGridAdapter && !((SmileyGridAdapter) parent.getAdapter()).isDeleteEnabled()) {
                        // getItem returns the smiley code, and the shared parser turns it into
                        // spanned text before it is appended to the input.
                        CharSequence smiley =
                                SmileyParser.getInstance(activity).
                                        addSmileySpans(parent.getAdapter().
                                                getItem(position).
                                                toString()
                                        );
                        SendPanel sendPanel = (SendPanel) activity.findViewById(ResourceIds.IdRes.send_panel_bottom);
                        sendPanel.appendInputText(smiley);
                    } else {

                        // Reached on pages that have a delete cell; here the smiley's spanned text
                        // replaces the input through setInputText instead of being appended.
                        CharSequence smiley =
                                SmileyParser.getInstance(activity).
                                        addSmileySpans(parent.getAdapter().
                                                getItem(position).
                                                toString()
                                        );
                        SendPanel sendPanel = (SendPanel) activity.findViewById(ResourceIds.IdRes.send_panel_bottom);
                        sendPanel.setInputText(smiley);
                    }
                }
            });

            // instantiateItem has to attach the page to the container itself, and destroyItem
            // removes it again.
            parent.addView(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the grid view that createPage returned, so an identity check matches
            // a view to its page.
            return view == object;
        }
    }
}
