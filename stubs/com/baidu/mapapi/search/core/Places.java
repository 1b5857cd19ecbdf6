// Stand-in data for the Baidu search SDK's stand-ins (PoiSearch, GeoCoder): the places of stubs/places.txt, searched by city and keyword or by distance.
package com.baidu.mapapi.search.core;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Places {

    public static final File FILE = new File("stubs/places.txt");

    /** How far from a point its address and the places around it are looked for, in metres. */
    public static final float RADIUS = 1000;

    public static class Place {
        public String name;
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
        String uid;
        LatLng location;

        public PoiInfo poiInfo() {
            PoiInfo info = new PoiInfo();
            info.name = name;
            info.uid = uid;
            info.address = district + street + streetNumber;
            info.city = city;
            info.location = location;
            return info;
        }
    }

    private static List<Place> places;

    /** Tab-separated name, province, city, district, street, street number, latitude, longitude; '#' starts a comment. */
    private static synchronized List<Place> places() {
        if (places == null) {
            places = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", -1);
                    if (line.startsWith("#") || f.length < 8) {
                        continue;
                    }
                    Place p = new Place();
                    p.name = f[0];
                    p.province = f[1];
                    p.city = f[2];
                    p.district = f[3];
                    p.street = f[4];
                    p.streetNumber = f[5];
                    p.uid = "place" + places.size();
                    p.location = new LatLng(Double.parseDouble(f[6]), Double.parseDouble(f[7]));
                    places.add(p);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }

    /** The places of the city ("北京" or "北京市") whose name or address holds the keyword, in the file's order. */
    public static List<PoiInfo> find(String city, String keyword) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place p : places()) {
            PoiInfo info = p.poiInfo();
            if ((p.city.startsWith(city) || city.startsWith(p.city))
                    && (info.name.contains(keyword) || info.address.contains(keyword))) {
                found.add(info);
            }
        }
        return found;
    }

    /** The places within RADIUS of the point, nearest first. */
    public static List<Place> around(final LatLng point) {
        List<Place> near = new ArrayList<>();
        for (Place p : places()) {
            if (distance(point, p.location) <= RADIUS) {
                near.add(p);
            }
        }
        Collections.sort(near, (a, b) -> Float.compare(distance(point, a.location), distance(point, b.location)));
        return near;
    }

    private static float distance(LatLng a, LatLng b) {
        float[] metres = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, metres);
        return metres[0];
    }
}
