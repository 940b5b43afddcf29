/*
 * Holds one beacon's identity (UUID bytes, major, minor and MAC address) along with values
 * measured or read for it, such as RSSI, proximity and power value, all set through plain setters.
 * Only the identity fields take part in equals and hashCode. Two instances built from separate
 * sightings of the same transmitter therefore count as equal even when their readings differ. The
 * UUID bytes are rendered as uppercase hex, plain or dashed, for comparison and display.
 */
package com.garvevio.ibeacon;

import java.io.Serializable;
import java.util.Objects;

public class IBeacon implements Serializable {
	private byte [] uuid;
	private int major;
	private int minor;
	private int txPower;
	private int proximity;
	private int rssi;
	private String macAddr;

	/**
	 * These three ints start at -1 and name starts at null until a setter assigns them; no
	 * constructor touches them.
	 */
	private int battery = -1;
	private int broadcastRate = -1;
	private int powerValue = -1;
	private String name = null; 

	public IBeacon(byte [] uuid, int major, int minor, int proximity ){
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.proximity = proximity;
	}
	
	public IBeacon(byte [] uuid, int major, int minor){
		this(uuid,major,minor,-1);
	}
	
	public IBeacon() {
		this(null,-1,-1,-1);
	}

	public String getMacAddress() {
		return macAddr;
	}

	public void setMacAddress(String macAddr) {
		this.macAddr = macAddr;
	}
	
	public byte [] getUuid(){
		return uuid;
	}
	
	public String getUuidHexString(){
		String string = "";
		// Each byte becomes two uppercase hex digits, with negative bytes taken as unsigned, so
		// 0x0A gives "0A" and (byte)0xAB gives "AB"; a 16-byte UUID yields 32 characters.
		for (int x=0; x < uuid.length; x++){
			String hex = String.format("%02X", uuid[x]);
			string += hex;
		}
		return string;
	}
	
	public String getUuidHexStringDashed(){
		String uuidString = getUuidHexString();
		// Cuts the hex into groups of 8, 4, 4, 4 and the remainder, so 32 digits come out as
		// 8-4-4-4-12; fewer than 20 digits makes substring throw.
		uuidString = uuidString.substring(0, 8) + "-"
				+ uuidString.substring(8, 12) + "-"
				+ uuidString.substring(12, 16) + "-"
				+ uuidString.substring(16, 20) + "-"
				+ uuidString.substring(20);
		return uuidString;
	}

	public void setUuid(byte [] uuid){
		this.uuid = uuid;
	}
	
	public int getMajor(){
		return major;
	}
	
	public void setMajor(int major){
		this.major = major;
	}
	
	public int getMinor(){
		return minor;
	}
	
	public void setMinor(int minor){
		this.minor = minor;
	}
	
	public int getTxPower(){
		return txPower;
	}
	
	public void setTxPower(int txPower){
		this.txPower = txPower;
	}
	
	public int getProximity(){
		return proximity;
	}
	
	public void setProximity(int proximity){
		this.proximity = proximity;
	}
	
	public int getRssi(){
		return rssi;
	}
	
	public void setRssi(int rssi){
		this.rssi = rssi;
	}
	
	public int getBattery(){
		return battery;
	}
	
	public void setBattery(int battery){
		this.battery = battery;
	}
	
	public int getBroadcastRate(){
		return broadcastRate;
	}
	
	public void setBroadcastRate(int broadcastRate){
		this.broadcastRate = broadcastRate;
	}
	
	public int getPowerValue(){
		return powerValue;
	}
	
	public void setPowerValue(int powerValue){
		this.powerValue = powerValue;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (obj == null) { return false; }
	    if (getClass() != obj.getClass()) { return false; }
	    final IBeacon ibeacon = (IBeacon) obj;
	    // UUIDs are compared by their hex text, so separate arrays holding the same bytes match;
	    // proximity, RSSI and the other readings play no part.
	    if(this.getUuidHexString().equals(ibeacon.getUuidHexString())){
	    	if( this.major == ibeacon.getMajor() ){
	    		if(this.minor == ibeacon.getMinor()){
	    			if(this.macAddr.equals(ibeacon.getMacAddress())){
	    				return true;
	    			}
	    		}
	    	}
	    }
	    return false;
	}

	@Override
	public int hashCode() {
		// The fields that equals compares, so equal beacons hash alike.
		return Objects.hash(getUuidHexString(), major, minor, macAddr);
	}

	@Override
	public String toString(){
		return 	"UUID:" + getUuidHexStringDashed() + " Major:"+ getMajor() + 
				" Minor:" + getMinor() + " Proximity:" + getProximity();
	}
}
