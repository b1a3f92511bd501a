package com.aviary.android.feather.library.moa;

/**
 * Stand-in for the Aviary library's Moa Action: one named filter action.
 */
public class Action {
	private final String type;

	public Action(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
