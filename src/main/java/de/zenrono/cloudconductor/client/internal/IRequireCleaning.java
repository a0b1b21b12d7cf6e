package de.zenrono.cloudconductor.client.internal;

/**
 * Marks manager where a 'previous' map entry needs to be deleted
 * 
 * 
 */
interface IRequireCleaning {

	/**
	 * @return Name of the associated service. Can be null.
	 */
	String getServiceName();

	/**
	 * @return Name of the associated group. Can be null.
	 */
	String getGroupName();

}
