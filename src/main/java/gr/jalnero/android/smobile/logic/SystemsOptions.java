/*
 * Pairs a list of systems with an array of option views. Both are stored by reference, with no
 * copying or checks.
 */
package gr.jalnero.android.smobile.logic;

import android.view.View;

import java.util.ArrayList;

public class SystemsOptions {
	
	private ArrayList<System> systems;
	/**
	 * Nothing here ties the length of this array to the size of systems.
	 */
	private View[] options;

	public SystemsOptions(ArrayList<System> systems, View[] options){
		this.systems = systems;
		this.options = options;
	}
	
	public ArrayList<System> getSystem() { return this.systems; }
	public void setSystem(ArrayList<System> systems) { this.systems = systems; }
	
	public View[] getOptions() { return this.options; }
	public void setOptions(View[] options) { this.options = options; };
}
