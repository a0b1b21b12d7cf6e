package de.zenrono.cloudconductor.client.internal;

/**
 * Does publishing upon the underlying map
 * 
 * 
 */
interface IPublishable {

	/**
	 * Publish to the hazelcast map
	 * 
	 */
	void publish();

}
