/*
 * Contract for membership in one named group: register or unregister this client, publish its own
 * key-value properties, list the current members and receive membership change callbacks.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCGroupCallback;

import java.io.Serializable;
import java.util.Collection;

public interface ICCGroupManager {

 	String getGroupName();
	
	ICCGroupMember getOwnMemberInfo();
		
	void register();

	void unregister();
	
	void dispose();
	
	void setOwnProperty(String key, Serializable value);
	
	Collection<ICCGroupMember> getMembers();
	
	void addCallback(ICCGroupCallback callback);
	void removeCallback(ICCGroupCallback callback);

}
