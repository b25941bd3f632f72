/*
 * Stand-in for the callback type of Baidu's game SDK (sign-in and billing services are not
 * rebuilt here).
 */
package com.baidu.gamesdk;

public interface IResponse<T> {
	void onResponse(int resultCode, String resultDesc, T extraData);
}
