/*
 * Callback for countdown progress, receiving remaining milliseconds, and for its end.
 */
package com.taldaria.goodmorning;

public interface TickListener {

	void onTick(long milliseconds);
	void onFinish();
	
}
