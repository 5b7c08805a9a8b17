/*
 * Holds one automation output of a system as a Serializable value: its id, output number, owning
 * system id, name and ordering; after construction only the name can change.
 */
package gr.jalnero.android.smobile.logic;

import java.io.Serializable;

/**
 * An automation (PGM) output of a system.
 */
public class PGM implements Serializable {
	private static final long serialVersionUID = -2735501939418716205L;
	private int id;
	private int automation_num;
	private int system_id;
	private String name;
	private int ordering;
	/**
	 * The state is never set by a constructor, so it starts false.
	 */
	private boolean state;
	
	public PGM(int id, int automation_num, int system_id, String name, int ordering) {
		this.id = id;
		this.automation_num = automation_num;
		this.system_id = system_id;
		this.name = name;
		this.ordering = ordering;
	}
	
	/**
	 * Leaves id, system_id and ordering at 0, so an object built here carries only the output
	 * number and the name.
	 */
	public PGM(int automation_num, String name) {
		this.automation_num = automation_num;
		this.name = name;
	}
	
	public int getId() { return id; }
	public int getAutomationNum() { return automation_num; }
	public int getSystemId() { return system_id; }
	public int getOrdering() { return ordering; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public boolean getState() { return state; }
}
