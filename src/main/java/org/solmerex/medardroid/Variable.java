/*
 * Forecast variables, each holding a request and cache code plus a prefix put before the domain
 * code; single-argument constants get an empty prefix.
 */
package org.solmerex.medardroid;

public enum Variable {

	Precipitation("precip"), 
	Cloud("cloud"), 
	Temperature("temp"), 
	Wind("wv"), 
	Ozone("O3", "q"), 
	Dust("PM10", "q"), 
	NO2("NO2", "q");
	
	String code;
	String domainPrefix;
	
	Variable(String code){
		this.code = code;
		this.domainPrefix = "";
	}
	
	Variable(String code, String domainPrefix) {
		this.code = code;
		this.domainPrefix = domainPrefix;
	}

	public String getCode() {
		return code;
	}

	public String getDomainPrefix() {
		return domainPrefix;
	}
	
}
