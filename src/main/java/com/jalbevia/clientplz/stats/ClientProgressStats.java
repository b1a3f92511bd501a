/*
 * Mutable holder for one upload's byte counts and finished flag; the fields are public, and
 * update() never touches finished, so callers must set it directly.
 */
package com.jalbevia.clientplz.stats;

/**
 * A data object to track upload progress.
 */
public class ClientProgressStats {
	public long bytesWritten;
	public long bytesExpected;
	public boolean finished;

	public ClientProgressStats(long bytesWritten, long bytesExpected) {
		this.bytesWritten = bytesWritten;
		this.bytesExpected = bytesExpected;
		this.finished = false;
	}

	public void update(long bytesWritten, long bytesExpected) {
		this.bytesWritten = bytesWritten;
		this.bytesExpected = bytesExpected;
	}
}
