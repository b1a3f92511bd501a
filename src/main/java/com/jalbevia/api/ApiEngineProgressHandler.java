/*
 * Callback for a dispatched request: progress reporting is optional and ignored by default, while
 * handleResult must be implemented.
 */
package com.jalbevia.api;

public abstract class ApiEngineProgressHandler {
	
	public enum ProgressDirection {
		Send,
		Receive,
	}
	
	public void handleProgress(ProgressDirection progressDirection, long numRead, long totalRead, long totalSize) {
	}
	
	abstract public void handleResult(ApiEngineResult result);

}
