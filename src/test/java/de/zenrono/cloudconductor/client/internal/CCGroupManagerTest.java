/*
 * Drives two group managers of one connector through the callbacks on the first. Registering the
 * second gives memberAdded. A property change gives exactly one memberPropertiesChanged, even
 * across later republishes. Unregister gives memberRemoved, and clearing the backing map on the
 * member gives allMembersRemoved.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.core.IMap;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCGroupCallback;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Assert;
import org.junit.Test;

public class CCGroupManagerTest extends EmbeddedMember {

	@Test
	public void membersAndTheirChangesReachCallbacks() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		ICCGroupManager first = connector.createGroupManager("first", "workers");
		ICCGroupManager second = connector.createGroupManager("second", "workers");
		List<String> events = new CopyOnWriteArrayList<>();
		first.addCallback(new ICCGroupCallback() {

			@Override
			public void memberPropertiesChanged(ICCGroupMember member) {
				events.add("changed " + member.getClientName() + " " + member.getKvMap().get("color"));
			}

			@Override
			public void memberAdded(ICCGroupMember member) {
				events.add("added " + member.getClientName());
			}

			@Override
			public void memberRemoved(ICCGroupMember member) {
				events.add("removed " + member.getClientName());
			}

			@Override
			public void allMembersRemoved() {
				events.add("all removed");
			}
		});
		// The own member info already carries the local host's address and name before register.
		Assert.assertEquals(InetAddress.getLocalHost().getHostAddress(), first.getOwnMemberInfo().getIp());
		Assert.assertEquals(InetAddress.getLocalHost().getHostName(), first.getOwnMemberInfo().getHostName());

		first.register();
		second.register();
		// getMembers lists both members right after the two register calls, while the memberAdded
		// callback arrives asynchronously and is awaited below.
		Assert.assertEquals(2, first.getMembers().size());
		EmbeddedMember.await("memberAdded", () -> events.contains("added second"));

		second.setOwnProperty("color", "blue");
		EmbeddedMember.await("memberPropertiesChanged", () -> events.contains("changed second blue"));
		IMap<String, CCGroupMember> map = EmbeddedMember.member.getMap("workers");
		long published = map.get("second").getPublishingTimeInMillis();
		// Moving more than 300 ms past the change needs at least two republishes at the 300 ms
		// refresh time (t+300 is not enough, t+600 is), so the count below shows that unchanged
		// republishes raise no second event.
		EmbeddedMember.await("two republishes", () -> map.get("second").getPublishingTimeInMillis() > published + 300);
		Assert.assertEquals(1, events.stream().filter(e -> e.startsWith("changed")).count());

		second.unregister();
		EmbeddedMember.await("memberRemoved", () -> events.contains("removed second"));
		// Clearing the map directly on the member, with no manager call, is expected to raise
		// allMembersRemoved.
		map.clear();
		EmbeddedMember.await("allMembersRemoved", () -> events.contains("all removed"));
		first.dispose();
		second.dispose();
		connector.dispose();
	}

}
