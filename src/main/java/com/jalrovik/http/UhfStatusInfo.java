/*
 * Serializable status record for one reader: identity, address, connection status, last scan time,
 * offline scan count and per-antenna on/off state. calculateLastScanDifferenceAndColor turns
 * lastScan into a display unit plus day, hour and minute counts. Those fields have no setters, so
 * they reflect lastScan only as of the latest call.
 */
package com.jalrovik.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UhfStatusInfo implements Serializable{

	
	private long id;
	
	public enum Status {
		READING, IDLE, NOT_CONNECTED, CONNECTING, RECONNECTING
	}
	
	public enum TimeUnit{
		NONE, ONEMINUTE, MINUTES, HOURS, DAYS 
	}
	
	public enum AntennaStatus {
		ON, OFF
	}
	
	private String workstationDescription;
	
	private String ip;
	
	private int port;
	
	private Status readerStatus;
		
	private long lastScan;
	
	private TimeUnit timeUnit;
		
	private long lastminutes;
	
	private long lasthours;
	
	private long lastdays;
	
	private int countOfflineScans;

	/**
	 * Keyed by antenna number; setAntennaStatusConfig overwrites any entry for the same number,
	 * and the getter returns this live map.
	 */
	private Map<Integer, AntennaStatus> antennaStatusConfig = new HashMap<Integer, AntennaStatus>();
	
	/**
	 * Computes the time elapsed since the last scan and the unit it is shown in.
	 */
	public void calculateLastScanDifferenceAndColor(){

		// No scan recorded: the unit becomes NONE and earlier counts are left unchanged.
		if (lastScan == 0) {
			this.timeUnit = TimeUnit.NONE;
			return;
		}
		
		// Calculate elapsed time
		long days = (System.currentTimeMillis() - lastScan) / (1000 * 60 * 60 * 24);
		// Hours and minutes are remainders after whole days and hours; e.g. 98,400,000 ms elapsed
		// gives days 1, hours 27 - 24 = 3, minutes 1640 - 1440 - 180 = 20.
		long hours = ((System.currentTimeMillis() - lastScan) / (60 * 60 * 1000) -24 * days);
	    long minutes = (((System.currentTimeMillis() - lastScan) / (60 * 1000)) - 24 * 60 * days - 60 * hours) ;
	    
	    // Pick the time unit according to the elapsed time
	    if(days > 0){
    		this.timeUnit = TimeUnit.DAYS;
    		this.lastdays = days;
    		this.lasthours = hours;
    		this.lastminutes = minutes;
    	}else if (hours > 0){
    		// Only the counts for the chosen unit and smaller ones are written, so lastdays keeps
    		// an older value here.
    		this.timeUnit = TimeUnit.HOURS;
    		this.lasthours = hours;
    		this.lastminutes = minutes;
    	}else if (minutes > 0){
    		this.timeUnit = TimeUnit.MINUTES;
    		this.lastminutes = minutes;
    	}else {
    		// Less than one full minute, or a lastScan in the future, updates no count.
    		this.timeUnit = TimeUnit.ONEMINUTE;
    	}
	    
		
	}
	
	/**
	 * A null ip prints as "null", e.g. "null:0".
	 */
	public String getIpAndPort(){
		return this.ip + ":" + this.port;
	}
	
	public String getWorkstationDescription() {
		return workstationDescription;
	}

	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Status getReaderStatus() {
		return readerStatus;
	}

	public void setReaderStatus(Status readerStatus) {
		this.readerStatus = readerStatus;
	}

	

	public long getLastScan() {
		return lastScan;
	}

	public void setLastScan(long lastScan) {
		this.lastScan = lastScan;
	}



	public int getCountOfflineScans() {
		return countOfflineScans;
	}



	public void setCountOfflineScans(int countOfflineScans) {
		this.countOfflineScans = countOfflineScans;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the lastminutes
	 */
	public long getLastminutes() {
		return lastminutes;
	}

	/**
	 * @return the lasthours
	 */
	public long getLasthours() {
		return lasthours;
	}

	/**
	 * @return the lastdays
	 */
	public long getLastdays() {
		return lastdays;
	}

	/**
	 * @return the timeUnit
	 */
	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
	
	/**
	 * @return the antennaStatusConfig
	 */
	public Map<Integer, AntennaStatus> getAntennaStatusConfig() {
		return antennaStatusConfig;
	}
	
	public void setAntennaStatusConfig(int antennaNumber, AntennaStatus antennaStatus){
		this.antennaStatusConfig.put(antennaNumber, antennaStatus);
	}
}
