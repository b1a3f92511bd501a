package com.jalbevia.clientplz.synchromat;

/** Something that listens for Synchromat upload stats. */
public interface SynchromatStatsHook {
	/**
	 * currentUploadProgress is the fraction for one unfinished upload, and 0 when none has written
	 * bytes.
	 */
	public void uploadStatsChanged(long totalUploads, long finishedUploads, float currentUploadProgress);
}
