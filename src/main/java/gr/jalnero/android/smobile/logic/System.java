/*
 * Holds a serializable description of one alarm system: its connection details, push-notification
 * flags, partitions and list row position. It also derives notification channel names from its
 * unique number. All the shorter constructors delegate to the full one with defaults, so fields
 * they omit end up null or -1.
 */
package gr.jalnero.android.smobile.logic;

import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.systems.NavigationDrawerItem;

import java.io.Serializable;
import java.util.ArrayList;

public class System implements Serializable, NavigationDrawerItem{
	private static final String TAG = "System";
	
	/**
	 * Fixed so that saved or passed instances still deserialize after the class changes.
	 */
	private static final long serialVersionUID = -7686152729158140582L;
	private int id;
	private String name, ip, port, code, unique_num;
	
	/**
	 * A flag where only the value 1 counts as enabled. Any other number reads as off in
	 * hasPushEvent.
	 */
	private int push_event;
	private int push_action;
	private int ordering;
	private int pushCount;
	private ArrayList<Partition> partitions;
	/**
	 * -1 means the system is not tied to a list row.
	 */
	private int rowIndex;
	
	/**
	 * Always true, so the system is always treated as a group heading in the navigation drawer.
	 */
	public boolean shouldBeDisplayedAsAGroup() {
		return true;
	}
	
	public System(int id, String name) {
		// Leaves the connection fields and unique number null, and sets the push count and row
		// index to -1.
		this(id, name, null, null, null, null, 0, 0, -1, null, -1);
	}
	
	public System(String name, String ip, String port, String code, String unique_num) {
		this(-1, name, ip, port, code, unique_num, 0, 0, -1, null, -1);	
	}
	
	public System(String name, String ip, String port, String code, String unique_num, int row_index) {
		this(-1, name, ip, port, code, unique_num, 0, 0, -1, null, row_index);	
	}
	
	public System(int id, String name, String unique_num, int push_event, int push_action) {
		this(id, name, null, null, null, unique_num, push_event, push_action, -1, null, -1);	
	}
			
	public System(int id, String name, String ip, String port, String code, String unique_num, int push_event, int push_action, int push_count, ArrayList<Partition> partitions) {
		this(id, name, ip, port, code, unique_num, push_event, push_action, push_count, partitions, -1);
	}
	
	public System(int id, String name, String ip, String port, String code, String unique_num, int push_event, int push_action, int push_count, ArrayList<Partition> partitions, int row_index) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.code = code;
		this.unique_num = unique_num;
		this.push_event = push_event;
		this.push_action = push_action;
		this.partitions = partitions;
		this.pushCount = push_count;
		this.rowIndex = row_index;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getIp() { return ip; }
	public String getPort() { return port; }
	public String getCode() { return code; }
	
	/**
	 * ordering is not set by any constructor, so it stays 0 until setOrdering is called.
	 */
	public int getOrdering() { return this.ordering; }
	public void setOrdering(int ordering) { this.ordering = ordering; }
	
	public String getUniqueNum() { return unique_num; }
	public void setUniqueNum(String unique_num) { this.unique_num = unique_num; }
	
	public boolean hasPushEvent() { return (this.push_event == 1); }
	public boolean hasPushAction() { return (this.push_action == 1); }
	
	public int getPushCount() { return pushCount; }
	public void setPushCount(int count) { pushCount = count; }
	
	/**
	 * Returns the stored list itself, so changes by the caller affect this system.
	 */
	public ArrayList<Partition> getPartitions() { return partitions; }
	public void setPartitions(ArrayList<Partition> partitions) { this.partitions = partitions; }
	
	public int getRowIndex() { return rowIndex; }
	public void setRowIndex(int row_index) { rowIndex = row_index; }
	
	/**
	 * Includes only the enabled channels. With unique number "42", an enabled event flag gives
	 * CHANNEL_PREFIX + "42_event". A null unique number is concatenated as the text "null".
	 */
	public ArrayList<String> getRegisteredChannels() {
		ArrayList<String> channels = new ArrayList<String>(2);
		
		if (this.hasPushEvent()) {
			channels.add(Utils.CHANNEL_PREFIX + this.getUniqueNum() + "_event");
		}
		if (this.hasPushAction()) {
			channels.add(Utils.CHANNEL_PREFIX + this.getUniqueNum() + "_action");
		}

		return channels;
	}
	/**
	 * Returns both channel names whatever the push flags say, for example to unsubscribe from
	 * every channel.
	 */
	public ArrayList<String> getAllChannels() {
		ArrayList<String> channels = new ArrayList<String>(2);
		
		channels.add(Utils.CHANNEL_PREFIX + this.getUniqueNum() + "_event");
		channels.add(Utils.CHANNEL_PREFIX + this.getUniqueNum() + "_action");

		return channels;
	}
	
	public String toString() {
		String info = new String();

		if (partitions != null) {
			for (Partition p : partitions) {
			}
		}
		
		return info;
	}
}
