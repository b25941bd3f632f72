/*
 * Stand-in for the order of Baidu's billing SDK (billing is not rebuilt here): it keeps the order
 * id and the total for BDGameSDK.pay.
 */
package com.baidu.platformsdk;

public class PayOrderInfo {

	public String cooperatorOrderSerial;
	public long totalPriceCent;

	public void setCooperatorOrderSerial(String cooperatorOrderSerial) {
		this.cooperatorOrderSerial = cooperatorOrderSerial;
	}

	public void setTotalPriceCent(long totalPriceCent) {
		this.totalPriceCent = totalPriceCent;
	}

	public void setProductName(String productName) {
	}

	public void setRatio(int ratio) {
	}

	public void setExtInfo(String extInfo) {
	}
}
