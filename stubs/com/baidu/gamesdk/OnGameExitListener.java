/*
 * Stand-in for the exit listener of Baidu's game SDK (not rebuilt here).
 */
package com.baidu.gamesdk;

public interface OnGameExitListener {
	void onGameExit();
}
