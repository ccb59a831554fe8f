/*
 * Immutable named event whose toString returns its name; INITIALIZED is the only predefined
 * instance.
 */
package jp.co.beltelio.xcp.plugin.api;

public class XprEvent {

	public static final XprEvent INITIALIZED = new XprEvent("Initialized");

	private final String name;

	public XprEvent(String name){
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
