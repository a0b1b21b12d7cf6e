/*
 * Connection states passed to callbacks; CCClientConnector fires connected and disconnected.
 */
package de.zenrono.cloudconductor.client.data;

public enum CCConnectionState {
	connected, suspended, disconnected;
}
