/*
 * Holds one process-wide connector in a volatile static field; setConnector must run before
 * getConnector, which throws until a non-null connector has been set.
 */
package de.zenrono.cloudconductor.client;

import de.zenrono.cloudconductor.client.control.ICCClientConnector;

public class CCClientRegistry {
	
	private static volatile ICCClientConnector connector;

	public static ICCClientConnector getConnector() {
		if(connector == null) {
			throw new RuntimeException("Not yet initialized");
		}
		return CCClientRegistry.connector;
	}

	public static void setConnector(ICCClientConnector connector) {
		CCClientRegistry.connector = connector;
	}
	
}
