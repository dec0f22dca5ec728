/*
 * A fixed set of named states (OPENING, OPEN, CLOSED) compared by identity, because the private
 * constructor forbids any other instances.
 */
package com.cisco.sot;

class SsiState {
	private String name;
	
	private SsiState(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	public static final SsiState OPENING = new SsiState("OPENING");
	public static final SsiState OPEN = new SsiState("OPEN");
	public static final SsiState CLOSED = new SsiState("CLOSED");

}
