/*
 * Told when a tracked service's chosen host changes or when no host remains.
 */
package de.zenrono.cloudconductor.client.event;

import de.zenrono.cloudconductor.client.data.ICCServiceClient;

public interface ICCDependencyCallback {

	void hostChanged(ICCServiceClient from, ICCServiceClient to);

	void hostUnavailable();

}
