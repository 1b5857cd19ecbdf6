// Stand-in for the Baidu search SDK's PoiIndoorResult (indoor places; the app reads nothing from it).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
