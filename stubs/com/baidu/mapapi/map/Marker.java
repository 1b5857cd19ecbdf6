// Stand-in for the Baidu map's Marker overlay.
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
    Marker(BaiduMap map) {
        super(map);
    }
}
