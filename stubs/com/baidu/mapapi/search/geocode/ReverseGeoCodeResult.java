// Stand-in for the Baidu search SDK's ReverseGeoCodeResult (position to address and nearby places).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    private final AddressComponent addressDetail;
    private final LatLng location;
    private final List<PoiInfo> poiList;

    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    ReverseGeoCodeResult(ERRORNO error, AddressComponent addressDetail, LatLng location, List<PoiInfo> poiList) {
        this.error = error;
        this.addressDetail = addressDetail;
        this.location = location;
        this.poiList = poiList;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
