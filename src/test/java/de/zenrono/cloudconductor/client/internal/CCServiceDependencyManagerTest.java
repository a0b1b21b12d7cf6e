/*
 * Follows a dependency manager on dep-service as hosts come and go. There is no host while nothing
 * or only a WAITING host is published. A blocked waitOnAvailable is released once a host turns
 * STARTED, with hostChanged from null to that host. hostUnavailable follows when it moves to
 * STOPPING, and the manager switches to the other host once that one is STARTED.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.event.ICCDependencyCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class CCServiceDependencyManagerTest extends EmbeddedMember {

	@Test
	public void choosesStartedHostAndFollowsItsState() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		ICCServiceDependencyManager dependency = connector.createServiceDependencyManager("dep-service", true);
		List<String> events = new CopyOnWriteArrayList<>();
		dependency.addCallback(new ICCDependencyCallback() {

			@Override
			public void hostChanged(ICCServiceClient from, ICCServiceClient to) {
				events.add("changed " + (from == null ? null : from.getClientName()) + " " + to.getClientName());
			}

			@Override
			public void hostUnavailable() {
				events.add("unavailable");
			}
		});
		// With nothing published, the timed wait gives null after 200 ms rather than throwing.
		Assert.assertNull(dependency.waitOnAvailable(200));

		ICCServiceClientManager waiting = connector.createServiceClientManager("waiting", "dep-service");
		waiting.register();
		// A registered host still in WAITING does not count as available.
		Assert.assertNull(dependency.waitOnAvailable(500));

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The untimed wait runs on its own thread so the test can publish a host meanwhile; the 10
		// second get bounds it.
		Future<ICCServiceClient> waiter = executor.submit(() -> dependency.waitOnAvailable());
		ICCServiceClientManager started = connector.createServiceClientManager("started", "dep-service");
		started.register();
		started.setState(CCClientServiceState.STARTED);
		Assert.assertEquals("started", waiter.get(10, TimeUnit.SECONDS).getClientName());
		Assert.assertEquals("started", dependency.getCurrentHost().getClientName());
		EmbeddedMember.await("hostChanged", () -> events.contains("changed null started"));
		// Both registered hosts are listed here, the WAITING one too, while getCurrentHost names
		// only the STARTED one.
		Assert.assertEquals(2, dependency.getAvaliableHosts().size());

		started.setState(CCClientServiceState.STOPPING);
		EmbeddedMember.await("hostUnavailable", () -> events.contains("unavailable"));
		Assert.assertNull(dependency.getCurrentHost());
		waiting.setState(CCClientServiceState.STARTED);
		// The next host is reported as a change from null, because hostUnavailable already cleared
		// the current host.
		EmbeddedMember.await("next host taken", () -> events.contains("changed null waiting"));
		Assert.assertEquals("waiting", dependency.waitOnAvailable(1000).getClientName());

		executor.shutdown();
		dependency.dispose();
		connector.dispose();
	}

}
