/*
 * Stand-in for the init settings of Baidu's game SDK (not rebuilt here): it keeps the domain and
 * orientation for BDGameSDK.init to show.
 */
package com.baidu.gamesdk;

public class BDGameSDKSetting {

	public enum Domain { DEBUG, RELEASE }

	public enum Orientation { LANDSCAPE, PORTRAIT }

	Domain domain;
	Orientation orientation;

	public void setAppID(int appId) {
	}

	public void setAppKey(String appKey) {
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
}
