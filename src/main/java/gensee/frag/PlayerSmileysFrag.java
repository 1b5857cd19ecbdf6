/*
 * Smiley picker: it pages every entry of the smiley map into grids of at most 20, each grid with
 * an extra delete cell at its end, and shows the grids in a view pager. Taps go to the static
 * listener set by newInstance: an empty name means backspace, any other name is passed with its
 * image as a selection. Names and images are kept in parallel lists so the same position in each
 * refers to one smiley.
 */
package gensee.frag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gensee.chat.gif.SpanResource;

import gensee.widget.ChildViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppResources;

public class PlayerSmileysFrag extends Fragment{
    /**
     * Static, so the last listener given to newInstance is used by every instance of this class.
     */
    private static PlayerChatFrag.SmileyListener listener;

    private Map<String, Drawable> browMap;

    public static PlayerSmileysFrag newInstance(PlayerChatFrag.SmileyListener smTListener) {
    	PlayerSmileysFrag frag = new PlayerSmileysFrag();
        listener = smTListener;
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layouts.rt_smiley_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Page order follows the map's iteration order; both lists are filled in the same pass so
        // index i in names belongs to the image at index i in drawables.
        browMap = SpanResource.getBrowMap(getActivity());
        List<Drawable> drawables = new ArrayList<Drawable>();
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Drawable> entrty : browMap.entrySet()) {
        	String key = entrty.getKey();
        	Drawable value = entrty.getValue();
        	names.add(key);
        	drawables.add(value);
        }
        
        
        // Splits both lists into consecutive ranges of at most 20 entries: 45 smileys give ranges
        // 0–19, 20–39 and 40–44, three pages. The do-while always adds one page, so an empty map
        // yields a single empty page that still shows the delete cell.
        final int pageSize = 20;
		List<List<Drawable>> drawablePages = new ArrayList<List<Drawable>>();
        List<List<String>> namePages = new ArrayList<List<String>>();
		int drawablesSize = drawables.size();
		int index = 0;
		do {
			int startIndex = pageSize * index;
			int endIndex = startIndex + pageSize;
			if (endIndex > drawablesSize) {
				endIndex = drawablesSize;
			}

			// subList returns views backed by the full lists, which are not changed afterwards.
			List<Drawable> temp = drawables.subList(startIndex, endIndex);
			drawablePages.add(temp);
			
			List<String> temp2 = names.subList(startIndex, endIndex);
			namePages.add(temp2);
			
			index++;
		} while ((pageSize * index) < drawablesSize);

        ChildViewPager pager = (ChildViewPager) view.findViewById(AppResources.Ids.rt_emoji_pager);

        pager.setPageMargin(getResources().getDimensionPixelSize(AppResources.Dimens.smileys_page_margin));
        pager.setAdapter(new SmileyPagerAdapter(getActivity(), drawablePages, namePages, listener));
    }

    
    
    /**
     * Grid for one page: copies the page and appends the delete image with an empty name, so a
     * 20-smiley page has 21 cells and the last cell's name is empty.
     */
    private static final class SmileyGridAdapter extends BaseAdapter {
        private final List<String> names = new ArrayList<String>();
        private final List<Drawable> drawables = new ArrayList<Drawable>();

		public SmileyGridAdapter(Context context, List<Drawable> inusedrawable,
				List<String> innuseNames) {

			drawables.addAll(inusedrawable);
			Drawable delDrawable = context.getResources().getDrawable(
					AppResources.Drawables.ic_del_btn);
			drawables.add(delDrawable);

			names.addAll(innuseNames);
			names.add("");
		}

        @Override
        public Object getItem(int position) {
            // The item is the smiley name, empty for the delete cell.
            return getSmileyName(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused; only the image is set again for the new position.
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(),
						AppResources.Layouts.rt_smiley_griditem, null);
			}
			ImageView iconView = (ImageView) convertView
					.findViewById(AppResources.Ids.smiley_icon);
			iconView.setImageDrawable(drawables.get(position));
			return convertView;
		}

        @Override
        public int getCount() {
        	int drawableSize = drawables.size();
            return drawableSize;
        }

        public String getSmileyName(int index) {
            return names.get(index);
        }
        
        
        private Drawable getDrawable2(int index){
        	return drawables.get(index);
        }
    }

    /**
     * One page per sublist; each page's grid is built when the pager asks for it and removed when
     * the pager destroys it.
     */
    private static class SmileyPagerAdapter extends PagerAdapter {
		private final List<List<Drawable>> drawablePages;
        private final List<List<String>> namePages;
        
        private PlayerChatFrag.SmileyListener listener;
        private Context context;

        private SmileyPagerAdapter(Context context, List<List<Drawable>> drawablePages, List<List<String>> namePages, PlayerChatFrag.SmileyListener listener) {
        	this.listener = listener;
        	this.context = context;
        	this.drawablePages = drawablePages;
            this.namePages = namePages;
        }

        @Override
        public int getCount() {
            return drawablePages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity comparison matches a view
            // to its key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Builds a fresh grid adapter for the page, wires taps to the listener, and adds the grid
         * to the pager container, as instantiateItem must before returning the page.
         */
        public View createPage(ViewGroup root, int index) {
			final SmileyGridAdapter adapter = new SmileyGridAdapter(
					context, drawablePages.get(index),
					namePages.get(index));
            View view = View.inflate(root.getContext(), AppResources.Layouts.rt_smiley_gridview, null);
            GridView grid = (GridView) view;
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With no listener set, taps do nothing.
					if (listener != null) {
						// the trailing empty name is the delete button
						if (TextUtils.isEmpty(adapter
								.getSmileyName(position))) {
							listener.onBackspace();
						} else {
							// Any non-empty name is passed with the image at the same position.
							listener.onSmileySelected(
									adapter.getSmileyName(position), 
									adapter.getDrawable2(position));
						}

					}
                }
            });
            root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
            return view;
        }
    }

}
