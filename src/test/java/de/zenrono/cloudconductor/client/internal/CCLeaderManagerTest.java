/*
 * Tests leader election in a shared leader group. The first test gives each of two connectors one
 * manager and lets either win. It checks selectedAsLeader for the winner and selectedOtherLeader
 * naming the winner for the loser, then failover once the winner unregisters. The second test uses
 * three managers on one connector. It checks that unregistering a manager blocked waiting for the
 * group lock returns, and that this manager never leads afterwards.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCLeaderCallback;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class CCLeaderManagerTest extends EmbeddedMember {

	/**
	 * Records each callback as a string so tests can await it with contains; callers pass
	 * CopyOnWriteArrayList because callbacks may arrive on other threads.
	 */
	private static ICCLeaderCallback recorder(final List<String> events) {
		return new ICCLeaderCallback() {

			@Override
			public void selectedOtherLeader(ICCGroupMember newLeader) {
				events.add("other " + newLeader.getClientName());
			}

			@Override
			public void selectedAsLeader() {
				events.add("leader");
			}
		};
	}

	@Test
	public void oneLeadsAndTheOtherTakesOverAfterUnregister() throws Exception {
		ICCClientConnector firstConnector = CCClientConnector.create(EmbeddedMember.properties);
		ICCClientConnector secondConnector = CCClientConnector.create(EmbeddedMember.properties);
		ICCLeaderManager first = firstConnector.createLeaderManager("first", "leaders");
		ICCLeaderManager second = secondConnector.createLeaderManager("second", "leaders");
		List<String> firstEvents = new CopyOnWriteArrayList<>();
		List<String> secondEvents = new CopyOnWriteArrayList<>();
		first.addCallback(CCLeaderManagerTest.recorder(firstEvents));
		second.addCallback(CCLeaderManagerTest.recorder(secondEvents));
		Assert.assertEquals(InetAddress.getLocalHost().getHostAddress(), first.getOwnMemberInfo().getIp());
		Assert.assertEquals(InetAddress.getLocalHost().getHostName(), first.getOwnMemberInfo().getHostName());

		first.register();
		second.register();
		// Either manager may win, so the leader and other roles are fixed only after one of them
		// leads.
		EmbeddedMember.await("a leader", () -> first.isLeader() || second.isLeader());
		boolean firstLeads = first.isLeader();
		ICCLeaderManager leader = firstLeads ? first : second;
		ICCLeaderManager other = firstLeads ? second : first;
		List<String> leaderEvents = firstLeads ? firstEvents : secondEvents;
		List<String> otherEvents = firstLeads ? secondEvents : firstEvents;
		String leaderName = leader.getOwnMemberInfo().getClientName();
		EmbeddedMember.await("selectedAsLeader", () -> leaderEvents.contains("leader"));
		EmbeddedMember.await("selectedOtherLeader", () -> otherEvents.contains("other " + leaderName));
		Assert.assertFalse(other.isLeader());
		// The loser's view of the current leader must name the winner.
		Assert.assertEquals(leaderName, other.getCurrentLeader().getClientName());

		leader.unregister();
		// Once the leader unregisters, the other manager must take over within the 15 second await
		// deadline.
		EmbeddedMember.await("failover", () -> other.isLeader());
		EmbeddedMember.await("selectedAsLeader after failover", () -> otherEvents.contains("leader"));
		first.dispose();
		second.dispose();
		firstConnector.dispose();
		secondConnector.dispose();
	}

	@Test
	public void unregisterWhileWaitingForTheLockReturnsAndNeverLeads() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		ICCLeaderManager leader = connector.createLeaderManager("leader", "waiters");
		ICCLeaderManager waiting = connector.createLeaderManager("waiting", "waiters");
		ICCLeaderManager next = connector.createLeaderManager("next", "waiters");
		List<String> waitingEvents = new CopyOnWriteArrayList<>();
		waiting.addCallback(CCLeaderManagerTest.recorder(waitingEvents));
		leader.register();
		EmbeddedMember.await("a leader", () -> leader.isLeader());
		// Threads alive before register; the check below looks only at threads that appeared since
		// then.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		waiting.register();
		// Matches stack frames of new threads against the lock method of the Hazelcast client lock
		// proxy, so unregister is exercised while the election is really blocked on the lock.
		EmbeddedMember.await("the election thread waiting for the lock", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
				e -> !before.contains(e.getKey()) && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("ClientLockProxy") && f.getMethodName().equals("lock"))));

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Runs on another thread with a 5 second limit, so a hanging unregister fails with a
		// TimeoutException instead of blocking the test forever.
		executor.submit(() -> waiting.unregister()).get(5, TimeUnit.SECONDS);
		// next registers before the leader leaves, so leadership passing to next rather than to
		// the unregistered waiter shows the waiter left the election.
		next.register();
		leader.unregister();
		EmbeddedMember.await("failover to the registered manager", () -> next.isLeader());
		Assert.assertFalse(waitingEvents.contains("leader"));
		executor.shutdown();
		leader.dispose();
		waiting.dispose();
		next.dispose();
		connector.dispose();
	}

}
