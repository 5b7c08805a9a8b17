/*
 * Serializable record of one thermostat: its database and system ids, display name, number,
 * ordering and an on/off state. The state is set only through setState.
 */
package gr.jalnero.android.smobile.logic;

import java.io.Serializable;

public class Thermostat implements Serializable {
	private static final long serialVersionUID = 386733218221162612L;
	private int id;
	private int system_id;
	private String name;
	private int thermostat_num;
	private int ordering;
	/**
	 * Not set by either constructor, so it starts false.
	 */
	private boolean state;
	
	public Thermostat(int id, int system_id, String name, int thermostat_num, int ordering) {
		this.id = id;
		this.system_id = system_id;
		this.name = name;
		this.thermostat_num = thermostat_num;
		this.ordering = ordering;
	}
	
	/**
	 * Leaves id, system_id and ordering at 0, for a thermostat known only by its number and name.
	 */
	public Thermostat(int thermostat_num, String name) {
		this.thermostat_num = thermostat_num;
		this.name = name;
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public int getOrdering() { return this.ordering; }
	public void setOrdering(int ordering) { this.ordering = ordering; }
	
	public int getId() { return id; }
	public int getSystemId() { return system_id; }
	public int getThermostatNum() { return thermostat_num; }
	
	public boolean getState() { return state; }
	public void setState(boolean state) { this.state = state; }

}
