/*
 * Checks what the service client manager publishes to the member's map named after the service.
 * Nothing is published before register. Register publishes state and properties, and each periodic
 * republish brings a newer publishing time. setState and setProperty update the entry at once, and
 * unregister removes it. The bean's registerAndStart and unregister are then checked the same way.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.core.IMap;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.beans.CCServiceClientBean;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;

import org.junit.Assert;
import org.junit.Test;

public class CCServiceClientManagerTest extends EmbeddedMember {

	@Test
	public void publishesStateAndPropertiesUntilUnregistered() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		IMap<String, CCServiceClient> map = EmbeddedMember.member.getMap("publish-service");
		ICCServiceClientManager manager = connector.createServiceClientManager("c1", "publish-service");
		Assert.assertEquals(CCClientServiceState.WAITING, manager.getState());
		manager.setProperty("port", 8080);
		// A property set before register is kept locally; the map stays empty until register.
		Assert.assertTrue(map.isEmpty());

		manager.register();
		CCServiceClient published = map.get("c1");
		Assert.assertEquals(CCClientServiceState.WAITING, published.getState());
		Assert.assertEquals(8080, published.getKvMap().get("port"));
		// With the 300 ms refresh of propertiesOf, a later publishing time than the first read
		// shows that the periodic republish runs.
		EmbeddedMember.await("periodic republish", () -> map.get("c1").getPublishingTimeInMillis() > published.getPublishingTimeInMillis());

		manager.setState(CCClientServiceState.STARTED);
		manager.setProperty("path", "/api");
		// Read right after the setters with no await, so the change is expected to be written
		// before setState and setProperty return.
		Assert.assertEquals(CCClientServiceState.STARTED, map.get("c1").getState());
		Assert.assertEquals("/api", map.get("c1").getKvMap().get("path"));
		Assert.assertTrue(manager.hasProperty("path"));
		Assert.assertEquals("/api", manager.getProperty("path"));

		manager.unregister();
		Assert.assertFalse(map.containsKey("c1"));

		CCServiceClientBean bean = new CCServiceClientBean(connector, "bean", "bean-service");
		bean.registerAndStart();
		IMap<String, CCServiceClient> beanMap = EmbeddedMember.member.getMap("bean-service");
		// registerAndStart leaves the published entry in STARTED, not in the WAITING state that
		// plain register gives.
		Assert.assertEquals(CCClientServiceState.STARTED, beanMap.get("bean").getState());
		bean.unregister();
		Assert.assertFalse(beanMap.containsKey("bean"));
		connector.dispose();
	}

}
