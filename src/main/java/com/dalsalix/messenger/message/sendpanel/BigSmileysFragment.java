/*
 * Shows large smileys as swipeable pages of four-column grids, where each cell holds an image and
 * its name. Once the view exists, the icon and text lists are cut into pages of eight using the
 * same index ranges, so each page has two rows. The pager adapter builds one grid per page when
 * the pager asks for it and removes that grid when the pager drops the page. Icons are drawable
 * resource ids, and the grid adapter also reports them as item ids.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;

public class BigSmileysFragment extends BaseFrag {

    private EmojiTabs helper;
    private String tag = null;
    /**
     * Drawable resource ids, one per smiley; texts holds the name at the same index and must be at
     * least as long, or the subList calls in onViewCreated throw.
     */
    private List<Integer> icons = new ArrayList<Integer>();
    private List<String> texts = new ArrayList<String>();

    public static BigSmileysFragment newInstance() {
        Bundle args = new Bundle();
        BigSmileysFragment fragment = new BigSmileysFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new EmojiTabs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.LayoutRes.smiley_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<List<Integer>> pageIcons = new ArrayList<List<Integer>>();
        List<List<String>> pageTexts = new ArrayList<List<String>>();

        // Pages start at indices 0, 8, 16 and so on, so 19 icons give the ranges [0,8), [8,16) and
        // [16,19). The do-while body runs once even when size is 0, so the pager always gets at
        // least one page, possibly empty.
        int i = 0, pageIndex = 0;
        int size = icons.size();
        int pageSize = 8;

        do {
            int end = Math.min(i + pageSize, size);
            // subList returns views backed by the fragment's lists, and each page's grid adapter
            // copies them when that page is built.
            pageIcons.add(icons.subList(i, end));
            pageTexts.add(texts.subList(i, end));
            pageIndex++;
            i = pageIndex * pageSize;
        } while (i < size);

        ViewPager pager = (ViewPager) view.findViewById(ResourceIds.IdRes.pager);
        pager.setPageMargin(getResources().getDimensionPixelSize(
                ResourceIds.DimenRes.smileys_page_margin));
        pager.setAdapter(new BigSmileyPagerAdapter(pageIcons, pageTexts));
    }

    /**
     * Grid adapter for a single page, holding its own copies of that page's icons and names.
     */
    private static final class BigSmileyGridAdapter extends BaseAdapter {
        private final List<Integer> icons = new ArrayList<Integer>();
        private final List<String> texts = new ArrayList<String>();

        @Override
        public Object getItem(int position) {
            return getText(position);
        }

        public BigSmileyGridAdapter(List<Integer> icons, List<String> texts) {
            this.icons.addAll(icons);
            this.texts.addAll(texts);
        }

        /**
         * Reuses a recycled cell when one is given, otherwise inflates one. The image comes from
         * the item id, which is the drawable resource id, and the cell's tag is set to the
         * smiley's name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        ResourceIds.LayoutRes.big_smiley_griditem, null);
            }

            ((ImageView) convertView.findViewById(ResourceIds.IdRes.smiley_icon))
                    .setImageResource((int) getItemId(position));
            ((TextView) convertView.findViewById(ResourceIds.IdRes.smiley_name))
                    .setText(getText(position));
            convertView.setTag(getText(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        public String getText(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The drawable resource id is used as the row id, and getView casts it back to int to
            // load the image.
            return icons.get(position);
        }

    }

    /**
     * Builds each page when the pager asks for it and returns the page's grid view itself as the
     * page key.
     */
    private class BigSmileyPagerAdapter extends PagerAdapter {

        private final List<List<Integer>> pageIcons;
        private final List<List<String>> pageTexts;

        private BigSmileyPagerAdapter(List<List<Integer>> icons, List<List<String>> texts) {
            this.pageIcons = icons;
            this.pageTexts = texts;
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
            GridView gridView = null;
            BigSmileyGridAdapter adapter = new BigSmileyGridAdapter(pageIcons.get(position),
                    pageTexts.get(position));

            gridView = (GridView) View
                    .inflate(parent.getContext(), ResourceIds.LayoutRes.smiley_gridview, null);
            // Four columns with eight items per page gives exactly two rows.
            gridView.setNumColumns(4);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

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
