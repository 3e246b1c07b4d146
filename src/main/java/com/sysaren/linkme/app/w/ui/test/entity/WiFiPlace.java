/*
 * Holds a named Wi-Fi place with an integer priority and a list of nested WiFiPlaceType entries,
 * each an id and name pair; both classes only store values and build readable strings for logging.
 */
package com.sysaren.linkme.app.w.ui.test.entity;

import java.util.List;

/**
 *   WiFi地点
 */
public class WiFiPlace {

	/**
	 * 地点名字
	 */
	private String placeName;
	
	/**
	 * 地点优先级
	 */
	private int priority;
	
	/**
	 * 地点类型列表
	 */
	private List<WiFiPlaceType> placeTypes;
	
	/**
	 * 获取当前地点名字
	 * @return 当前地点名字
	 */
	public String getPlaceName() {
		return placeName;
	}
	
	/**
	 * 获取当前地点类型列表
	 * @return 类型列表
	 */
	public List<WiFiPlaceType> getPlaceTypes() {
		// Returns the stored list itself, so callers that modify it change this place.
		return placeTypes;
	}
	
	/**
	 * 获取当前地点优先级
	 * @return 优先级
	 */
	public int getPriority() {
		return priority;
	}
	
    /**
     * 设置当前地点名字
     * @param placeName 当前地点名字
     */
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	
    /**
     * 设置当前地点类型列表
     * @param placeTypes 地点类型列表
     */
	public void setPlaceTypes(List<WiFiPlaceType> placeTypes) {
		// Keeps the caller's list reference rather than a copy; null is allowed and toString
		// reports it.
		this.placeTypes = placeTypes;
	}
	
    /**
     * 设置当前地点优先级
     * @param priority 地点优先级
     */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("WiFiPlace={");
		sb.append("placeName=").append(placeName);
		sb.append(" priority=").append(priority);
		// A null list prints as placeTypes=null instead of failing on toString.
		if (placeTypes != null) {
			// List.toString already wraps elements in brackets, so a standard list prints as
			// placeTypes=[[WiFiPlaceType={...}]].
			sb.append(" placeTypes=[").append(placeTypes.toString()).append("]");
		} else {
			sb.append(" placeTypes=null");
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * 地点类型对象
	 */
	public static class WiFiPlaceType {
		
		/**
		 * 类型ID
		 */
		private String placeTypeId;
		
		/**
		 * 类型名称
		 */
		private String placeTypeName;
		
		public String getPlaceTypeId() {
			return placeTypeId;
		}
		
		public String getPlaceTypeName() {
			return placeTypeName;
		}
		
		public void setPlaceTypeId(String placeTypeId) {
			this.placeTypeId = placeTypeId;
		}
		
		public void setPlaceTypeName(String placeTypeName) {
			this.placeTypeName = placeTypeName;
		}
		
		@Override
		public String toString() {
			// Prints the name before the id, the reverse of the field declaration order.
			StringBuffer sb = new StringBuffer();
			sb.append("WiFiPlaceType={");
			sb.append("placeTypeName=").append(placeTypeName);
			sb.append(" placeTypeId=").append(placeTypeId);
			sb.append("}");
			return sb.toString();
		}
		
	}
	
}
