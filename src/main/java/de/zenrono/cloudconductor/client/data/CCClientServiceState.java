/*
 * Lifecycle states a service client publishes; CCServiceClientBean sets STARTED after registering.
 */
package de.zenrono.cloudconductor.client.data;

public enum CCClientServiceState {
	STARTED,
	STARTING,
	STOPPING,
	WAITING
}
