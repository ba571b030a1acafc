package com.ixvinix.pt.adp.view.impl;

/**
 * The listener interface for receiving jSExecuting events. The class that is
 * interested in processing a jSExecuting event implements this interface. When
 * the jSExecuting event occurs, that object's appropriate method is invoked.
 */
public interface JSExecutingListener {
	/**
	 * This method will be invoked while page loading is done.
	 */
	void onPageFinished();
}
