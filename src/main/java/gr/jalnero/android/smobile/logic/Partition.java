package gr.jalnero.android.smobile.logic;

import gr.jalnero.android.smobile.systems.NavigationDrawerItem;

import java.io.Serializable;

/**
 * A partition of a system. Its state is the text shown for it (armed, disarmed, stay armed, alarm).
 */
public class Partition implements Serializable, NavigationDrawerItem {
	private static final long serialVersionUID = 5180261472093522412L;
	private int id;
	private int partition_num;
	private int system_id;
	private String name;
	private int ordering;
	private String state;
	
	public boolean shouldBeDisplayedAsAGroup() {
		return false;
	}
	
	public Partition(int id, int partition_num, int system_id, String name, int ordering, String state) {
		this.id = id;
		this.partition_num = partition_num;
		this.system_id = system_id;
		this.name = name;
		this.ordering = ordering;
		this.state = state;
	}
	
	/**
	 * This constructor leaves id, system_id and ordering at 0 and the state unset.
	 */
	public Partition(int partition_num, String name) {
		this.partition_num = partition_num;
		this.name = name;
	}
	
	public int getId() { return id; }
	public int getPartitionNum() { return partition_num; }
	public int getSystemId() { return system_id; }
	public int getOrdering() { return ordering; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
}
