/*
 * Holds process-wide state that the activities and SppControlService read and write through the
 * Application object, so each value lasts as long as the process and starts at Java's default of
 * 0, null or false. Each field is a plain unsynchronized value with no checks. Setters overwrite,
 * and getters return the last value written under whichever alias was used. Nothing here keeps
 * values in different fields consistent with each other.
 */
package com.galmeren.bluetoothspp.common;

import android.app.Application;
import android.content.Intent;

/**
 * The application object: state shared by the activities and SppControlService. Several values are
 * set under one name and read under another; each such group of names stands over one field.
 */
public class CommonData extends Application {

	/** 0 start, 1 server (passive), 2 client (manual). */
	private int mode;
	/** The car's Bluetooth device, as the connected profile or the connection broadcast gives it. */
	private String deviceAddress;
	/**
	 * Name of the same car whose address is in deviceAddress; it is also read back as the server
	 * or car device name.
	 */
	private String deviceName;
	/**
	 * Bluetooth class as the raw int the caller stores, for example 0x0404 in the tests; it is
	 * also read back as the server device class.
	 */
	private int deviceClass;
	/** This phone's own adapter. */
	private String localName;
	private String localAddress;
	/** The address that client mode connects to. */
	private String targetAddress;
	/**
	 * setConnecting and setLocked both write this flag. The client tests see it true after a car
	 * is chosen and false once the SPP link is reported.
	 */
	private boolean connecting;
	/** Set when the app opens in client mode to auto-connect; a failed try then returns to server mode. */
	private boolean autoConnectPending;
	private String version;
	private String wifiDisplayAction;
	private boolean miracastSupported;
	private boolean miracastConnected;
	private String displayType;
	private boolean shadowMode;
	/**
	 * Intent for starting the service; the tests expect it to be set once StartActivity has run.
	 */
	private Intent serviceIntent;
	private boolean hdmiPlugged;
	private boolean youtubeOn;

	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	/**
	 * Also writes mode, so the activity number and the role returned by getRole are one value.
	 */
	public void setCurrentActivity(int mode) { this.mode = mode; }
	public int getRole() { return mode; }

	public String getDeviceAddress() { return deviceAddress; }
	public void setDeviceAddress(String address) { this.deviceAddress = address; }
	public void setAddress(String address) { this.deviceAddress = address; }
	public String getAddress() { return deviceAddress; }
	public String getServerAddress() { return deviceAddress; }
	public String getCarDeviceAddress() { return deviceAddress; }

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String name) { this.deviceName = name; }
	public String getServerName() { return deviceName; }
	public String getCarDeviceName() { return deviceName; }

	public int getDeviceClass() { return deviceClass; }
	public void setDeviceClass(int deviceClass) { this.deviceClass = deviceClass; }
	public int getServerDeviceClass() { return deviceClass; }

	public void setLocalName(String name) { this.localName = name; }
	public String getPhoneDeviceName() { return localName; }
	public void setLocalAddress(String address) { this.localAddress = address; }
	public String getPhoneDeviceAddress() { return localAddress; }

	public void setTargetAddress(String address) { this.targetAddress = address; }
	public String getRemoteAddress() { return targetAddress; }

	public boolean isConnecting() { return connecting; }
	public void setConnecting(boolean connecting) { this.connecting = connecting; }
	/**
	 * Locking and connecting share one flag, so setLocked(false) also ends a connecting state.
	 */
	public void setLocked(boolean locked) { this.connecting = locked; }

	public boolean isAutoConnectPending() { return autoConnectPending; }
	public void setAutoConnectPending(boolean pending) { this.autoConnectPending = pending; }
	public void setAutoConnect(boolean pending) { this.autoConnectPending = pending; }
	/**
	 * isServerMode reports the auto-connect flag, so setAutoConnect(true) makes it return true,
	 * and clearing the flag under any of its names clears it for all of them.
	 */
	public boolean isServerMode() { return autoConnectPending; }
	public void setServerMode(boolean pending) { this.autoConnectPending = pending; }

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getVersionName() { return version; }

	public String getWifiDisplayAction() { return wifiDisplayAction; }
	public void setWifiDisplayAction(String action) { this.wifiDisplayAction = action; }
	/**
	 * Returns the same string as getWifiDisplayAction.
	 */
	public String getWlanDirectAction() { return wifiDisplayAction; }

	public void setMiracastSupported(boolean supported) { this.miracastSupported = supported; }
	public boolean isWifiDisplaySupported() { return miracastSupported; }

	public boolean isMiracastConnected() { return miracastConnected; }
	public void setMiracastConnected(boolean connected) { this.miracastConnected = connected; }
	/**
	 * Either setter changes the value isMiracastConnected returns.
	 */
	public void setWifiDisplayConnected(boolean connected) { this.miracastConnected = connected; }

	public void setDisplayType(String type) { this.displayType = type; }
	/**
	 * Returns what setDisplayType stored; there is no separate car-mode field.
	 */
	public String getCarMode() { return displayType; }

	public boolean isShadowMode() { return shadowMode; }
	public void setShadowMode(boolean shadowMode) { this.shadowMode = shadowMode; }
	/**
	 * Same flag as isShadowMode.
	 */
	public boolean isBidirectionalProjection() { return shadowMode; }

	public Intent getServiceIntent() { return serviceIntent; }
	public void setServiceIntent(Intent intent) { this.serviceIntent = intent; }

	public boolean isHdmiPlugged() { return hdmiPlugged; }
	public void setHdmiPlugged(boolean plugged) { this.hdmiPlugged = plugged; }

	public boolean isYoutubeOn() { return youtubeOn; }
	public void setYoutubeOn(boolean on) { this.youtubeOn = on; }
}
