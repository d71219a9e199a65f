/*
 * Forecast areas, each with the code used in map requests and cache file names.
 */
package org.solmerex.medardroid;

public enum Domain {
	CzechRepublic("2"), Europe("1");
	
	private String code;
	
	Domain(String code){
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	
}
