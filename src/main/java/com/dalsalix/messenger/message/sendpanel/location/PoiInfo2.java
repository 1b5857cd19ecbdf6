/*
 * Holds one point of interest as a serializable, cloneable record: its uid, name, address, phone,
 * district, city, category, coordinates, rank, status, type, weight, accuracy and altitude. Every
 * field except the session value is public, so callers can read or write it directly or through a
 * setter, but only some fields have getters. PoiListAdapter reads the uid and snippet of each
 * instance to fill a list row.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import java.io.Serializable;

public class PoiInfo2 implements Serializable,Cloneable  {

	public String uid;
	public String name;
	public String address;
	public String phone;
	public String district;
	/**
	 * Latitude and longitude are boxed, so either may be null until it is set, and unboxing either
	 * one without a check would throw.
	 */
	public Double latitude;
	public Double longitude;
	public int rank;
	public String snippet;
	public int status;
	public String city;
	public String category;
	public int type;
	public float weight;
	public float accuracy; // 精度
	public float altitude; // 海拔

	public PoiInfo2(){}
	
	/**
	 * This field is private, so it is written only through setSessionJid, and this class gives it
	 * no getter.
	 */
	private String sessionJid;


	/**
	 * Object.clone copies each field value into a new instance, so the copy shares the same String
	 * and Double objects, and those cannot change. This method returns null only if the exception
	 * below is thrown.
	 */
	@Override
	public Object clone() {
		PoiInfo2 poi = null;
		try{
			poi = (PoiInfo2)super.clone();
		}catch(CloneNotSupportedException e) {
			// cannot happen, this class implements Cloneable
		}  
		return poi;
	}

	public void setSessionJid(String sessionJid) {
		this.sessionJid = sessionJid;
	}
 	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

}
