/*
 * Parses a status text of "KEY=value" lines into a shared static map of string arrays. Each parse
 * first resets a fixed set of keys to null. Mask-like keys are turned from hex into arrays of
 * binary digits, and comma lists are split into arrays. get and _toString read the same static
 * map, so they return whatever the most recent createStatusTable call left there.
 */
package gr.jalnero.android.smobile.logic;

import java.util.HashMap;

public class StatusTable {
	private static final String TAG = "StatusTable";
	
	/**
	 * Shared by every caller and not synchronized. Keys that reset does not list (TEMP, TEMPMSK,
	 * THERMSK, THERM) keep their values from an earlier parse until a new line overwrites them.
	 */
	public static HashMap<String, String[]> props = new HashMap<String, String[]>();
	
	private static void reset() {
		props.put("PARMASK", null);
		props.put("PART", null);
		props.put("PART_HEX", null);
		props.put("MASK", null);
		props.put("MASK_HEX", null);
		props.put("ZONES", null);
		props.put("ZONES_HEX", null);
		props.put("BYPASS", null);
		props.put("BYPASS_HEX", null);
		props.put("PGMMASK", null);
		props.put("PGMMASK_HEX", null);
		props.put("PGM", null);
		props.put("ALARM", null);
	}
	
	public static String[] get(String key) {
		return props.get(key);
	}
	
	/**
	 * status_table must not be null. Any line without an "=" is skipped.
	 */
	public static void createStatusTable(String status_table){
		StatusTable.reset();
		
		boolean alarmfound = false;

		String[] lines = status_table.split("\n");

		for(int i=0; i<lines.length; i++){
			// Only result[0] and result[1] are used, so text after a second "=" is dropped. A line
			// like "ALARM=" splits to ["ALARM"], because trailing empty strings are removed, so it
			// is skipped.
			String[] result = lines[i].split("=");
			
			//warning exception when there's no equal sign (and a 0th element of the result string)
			//this is the case with the last line before STATUSTABLE end, e.g. "<Connected>"
			if(result.length==1) continue;
			
			//first, remove whitespace
			String key = result[0].trim();
			String value = result[1].trim();
			
			// The hex value goes through BitUtils into an array of single binary digits stored
			// under the same key.
			if(key.equals("PARMASK") || key.equals("MASK") || key.equals("ZONES") || key.equals("BYPASS") || 
					key.equals("PGMMASK") || key.equals("PGM") || key.equals("TEMPMSK") || key.equals("THERMSK") ||
					key.equals("THERM")){
				
				String binary = BitUtils.hexToBinary(value);
				String[] binary_bits = BitUtils.binaryStringToDigits(binary);

				props.put(key, binary_bits);
			}

			//don't parse hex numbers, just remove the commas
			if(key.equals("PART")) props.put("PART_HEX", value.split(","));
			if(key.equals("TEMP")) props.put("TEMP", value.split(","));
			if(key.equals("ALARM")) {
				props.put("ALARM", value.split(","));
				alarmfound = true;
			}

		}
		
		// Clears an ALARM value whenever no ALARM line was seen in this text.
		if(!alarmfound) props.put("ALARM", null);
	}
	
	/**
	 * Joins each array's elements with no separator and prints "null" for absent keys. ALARM, TEMP
	 * and the thermostat keys are not printed.
	 */
	public static String _toString() {
		String str = new String();
		str = "STATUS TABLE\n";
		
		str += "PARMASK: ";
		String[] temp = props.get("PARMASK"); 
		if (temp != null) {for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "PART: ";
		temp  = props.get("PART"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "PART_HEX: ";
		temp  = props.get("PART_HEX"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "MASK: ";
		temp  = props.get("MASK"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "MASK_HEX: ";
		temp  = props.get("MASK_HEX"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "ZONES: ";
		temp  = props.get("ZONES"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "ZONES_HEX: ";
		temp  = props.get("ZONES_HEX"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "BYPASS: ";
		temp  = props.get("BYPASS"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "BYPASS_HEX: ";
		temp  = props.get("BYPASS_HEX"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "PGMMASK: ";
		temp  = props.get("PGMMASK"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "PGMMASK_HEX: ";
		temp  = props.get("PGMMASK_HEX"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "PGM: ";
		temp  = props.get("PGM"); 
		if (temp != null) { for (int i=0; i<temp.length; i++) str += temp[i]; } else str += "null";
		str += "\n";
		
		str += "------------------------------";
		
		return str;
	}
}
