/*
 * A view that searches points of interest by keyword within a current city and lists the results;
 * tapping one passes its position and the list to a callback and then hides and resets the view.
 * The constructor inflates the layout, finds the input and list, and sets the click listener, in
 * that order, since each step needs the one before. doSearch sends the trimmed query through
 * LocationHelper, and results replace poiList only while the input is still non-empty. The adapter
 * is created on the first refresh with poiList, and later refreshes only notify it of changes.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;
import unnamed.ViewUtils;

/**
 * Message related : The search location view.
 */
public class SearchLocationView extends RelativeLayout {

    private EditText searchInput;
    private ListView resultList;

    /**
     * Null until the first result arrives, so setPanelState and the item click may see null.
     */
    private List<PoiInfo2> poiList;
    private PoiListAdapter adapter;
    private OnSearchLocationViewCallBack callback;

    /**
     * States for setPanelState: modeSearch shows the view, any other value hides and resets it.
     */
    private final int modeNone = 0;
    private final int modeSearch = 1;
    /**
     * City used for every search until setCurrentCity replaces it.
     */
    private String currentCity = "北京";

    public SearchLocationView(Context context) {
        this(context, null);
    }

    public SearchLocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
        initViews();
        initListeners();
    }


    /**
     * 设置显示状态,0代表不显示,1代表正显示
     */
    public void setPanelState(int state) {
        // Any state other than modeSearch hides the view and the keyboard, empties the input and
        // clears the shown results.
        if (state == modeSearch) {
            ViewUtils.setVisible(this);
        } else {
            ViewUtils.setGone(this);
            ViewUtils.hideKeyboard(getContext(), searchInput);
            searchInput.setText("");
            // Before the first result there is no list and no adapter, so there is nothing to
            // clear or refresh.
            if (poiList != null) {
                poiList.clear();
                refreshList();
            }
        }
    }

    /**
     * 使用 搜索框中的内容进行搜索
     */
    public void doSearch() {
        // Blank or whitespace-only input starts no search and leaves the keyboard up.
        if (searchInput.getText().toString().trim().length() > 0) {
            getPoiByPoiSearch();
            ViewUtils.hideKeyboard(getContext(), searchInput);
        }
    }

    /**
     * 设置当前城市
     *
     * @param currentCity 当前城市
     */
    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }

    /**
     * 设置事件监听回调对象
     *
     * @param callback 回调对象
     */
    public void setOnSearchLocationViewCallBack(OnSearchLocationViewCallBack callback) {
        this.callback = callback;
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(LayoutRes.search_location, this);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        searchInput = (EditText) findViewById(IdRes.search_location);
        resultList = (ListView) findViewById(IdRes.search_location_list);
    }

    /**
     * 添加事件监听
     */
    private void initListeners() {
        // 搜索结果点击监听
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no callback set, a tap does nothing, not even closing the panel.
                if (callback != null) {
                    // The callback gets the whole list and indexes it itself; setPanelState clears
                    // that same list right after, so the chosen item must be read during the call.
                    callback.onLocationSelected(position, poiList);
                    SearchLocationView.this.setPanelState(modeNone);
                    ViewUtils.hideKeyboard(getContext(), searchInput);
                }
            }
        });
    }

    public interface OnSearchLocationViewCallBack {

        void onLocationSelected(int position, List<PoiInfo2> poiList);
    }

    //使用PoiSearch按城市和关键字搜索
    private void getPoiByPoiSearch() {
        // Searches currentCity for the trimmed input; the reply may come after the user has edited
        // or cleared the field.
        LocationHelper.searchPoi(currentCity, searchInput.getText().toString().trim(), 0, new LocationHelper.PoiListCallback() {
            @Override
            public void onResult(List<PoiInfo2> pois, PoiResult rawResult) {
                // A reply arriving after the input was emptied, for example after the panel
                // closed, is dropped so the list is not refilled.
                if (searchInput.getText().toString().trim().length() > 0) {//输入框不为空
                    if (poiList == null) {
                        poiList = new ArrayList<>();
                    }
                    // Cleared and refilled in place rather than replaced, since the adapter was
                    // created with this list.
                    poiList.clear();
                    poiList.addAll(pois);
                    refreshList();
                }
            }

            @Override
            public void onFailed() {
                // A failed search only shows the not-found toast; earlier results stay in the
                // list.
                Toast.makeText(SearchLocationView.this.getContext(), SearchLocationView.this.getResources().getString(StringRes.no_found), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void refreshList() {
        // The first call builds the adapter and attaches it to the list view; later calls only
        // tell it the data changed.
        if (adapter == null) {
            adapter = new PoiListAdapter(getContext(), poiList);
            resultList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
