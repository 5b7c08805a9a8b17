/*
 * Serializable record of one zone of a system. It holds the zone's ids, type, place, partition and
 * zone numbers and ordering, plus an on/off state changed only through setState. Apart from
 * ordering and state, the fields are fixed at construction.
 */
package gr.jalnero.android.smobile.logic;

import java.io.Serializable;

public class Zone implements Serializable {
	private static final long serialVersionUID = 8550203286113643133L;
	private int id;
	private int system_id;
	private String type;
	private String place;
	private int partition_num;
	private int zone_num;
	private int ordering;
	/**
	 * Not set by the constructor, so every new zone starts false until setState is called.
	 */
	private boolean state;
	
	public Zone(int id, int system_id, String type, String place, int partition_num, int zone_num, int ordering) {
		this.id = id;
		this.system_id = system_id;
		this.type = type;
		this.place = place;
		this.partition_num = partition_num;
		this.zone_num = zone_num;
		this.ordering = ordering;
	}

	/**
	 * The only field besides state that can change after construction.
	 */
	public int getOrdering() { return this.ordering; }
	public void setOrdering(int ordering) { this.ordering = ordering; }
	
	public int getId() { return id; }
	public int getSystemId() { return system_id; }
	public String getType() { return type; }
	public String getPlace() { return place; }
	public int getZoneNum() { return zone_num; }
	public int getPartitionNum() { return partition_num; }
	
	public boolean getState() { return state; }
	public void setState(boolean state) { this.state = state; }
}
