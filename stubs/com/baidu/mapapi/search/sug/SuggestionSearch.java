// Stand-in for the Baidu SuggestionSearch type (the app only declares a field of it).
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
    private SuggestionSearch() {
    }
}
