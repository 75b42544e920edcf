/*
 * Holds the string keys used by the metering code: lowercase keys such as min_run_time and
 * is_default, the XML element and attribute names that SoftwareMeteringUtil reads, and the AND and
 * OR operator words.
 */
package com.calvodex.servicedesk.software.constants;

public class SoftwareMeteringConstants {
	
	public static final String SOFTWARES = "softwares";
	public static final String MIN_RUN_TIME = "min_run_time";
    public static final String MAX_RUN_TIME = "max_run_time";  
    public static final String MIN_RUN_COUNT = "min_run_count";
	public static final String MAX_RUN_COUNT = "max_run_count";
	public static final String OPERATOR = "operator";
	public static final String ISDEFAULT = "is_default";
	public static final String USAGE = "usage";
	
	//soft metering xml parsing constants
	public static final String SID = "SID";
	public static final String START_TIME = "StartTime";
	public static final String LAST_USED = "LastUsed";
	public static final String RUN_COUNT = "RunCount";
	public static final String RUN_TIME_XML = "RunTime";
	
	public static final String RUN_TIME = "run_time";
	/**
	 * SoftwareMeteringUtil tests element names with contains() against these two values, so a
	 * match does not need to be exact.
	 */
	public static final String METER_SOFTWARE = "MeterSoftware";
	public static final String METER_USER = "MeterUser";
	public static final String ALL_SOFTWARES = "All Softwares";
	
	public static final String AND = "AND";
	public static final String OR = "OR";
	
	public static final String METERING_DATA = "metering_data";

}
