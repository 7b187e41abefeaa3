package com.dalvavel.adsdk;

/**
 * What an AdDisplay asks the ad server for: its placement hash and size, and its options.
 */
public class DalvavelAdRequest {

	private String hash;
	private SetAdSize adSize;
	private boolean sendNumber;
	private boolean sendCellId;
	private boolean debugMode;
	private boolean adMobTestMode;

	/**
	 * DalvavelAd URL-encodes the hash, so it may hold any characters. A null hash or adSize makes
	 * that ad's fetch fail.
	 */
	public DalvavelAdRequest(String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
		this.hash = hash;
		this.adSize = adSize;
		this.sendNumber = sendNumber;
		this.sendCellId = sendCellId;
		this.debugMode = debugMode;
		this.adMobTestMode = adMobTestMode;
	}

	public String getHash() {
		return hash;
	}

	public SetAdSize getAdSize() {
		return adSize;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isAdMobTestMode() {
		return adMobTestMode;
	}
}
