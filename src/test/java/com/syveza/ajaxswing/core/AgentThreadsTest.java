/*
 * Tests the pooled threads of AjaxSwingThreadGroup and the agent lookup of ClientAgentManager,
 * using one anonymous ClientAgent whose request methods return null or do nothing. The graphics
 * environment properties are installed once, before the tests run. One test takes a thread from
 * the pool again from inside releaseThread. The other keeps registering fresh objects on a second
 * thread while the current thread repeatedly reads back its own agent.
 */
package com.syveza.ajaxswing.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's threads: the pooled threads that run its operations, and the lookup of a thread's agent. */
public class AgentThreadsTest {

	/** An agent without an application: the thread runs its operations on it. */
	private final ClientAgent agent = new ClientAgent() {
		public HttpResponseData processHttpRequest(HttpRequestData data) {
			return null;
		}

		public HttpResponseData renderWindows(HttpRequestData data) {
			return null;
		}

		public void ping() {
		}

		public boolean shouldChangeSessionId() {
			return false;
		}

		public void setShouldChangeSessionId(boolean change) {
		}
	};

	@BeforeClass
	public static void installToolkit() {
		ClientAgent.installGraphicsEnvironmentProperties(AjaxSwingPropertiesManager.getInstance().getAppProperties("default"), null);
	}

	/** Another caller takes the thread from the pool as soon as it is back there. */
	@Test(timeout = 30000)
	public void aThreadTakenAgainAsItIsReleasedRunsTheNextOperation() throws Exception {
		// taken counts down once the helper thread's runMethod call has returned. second counts
		// down only when the operation run on the re-taken thread calls countDown on it.
		CountDownLatch taken = new CountDownLatch(1), second = new CountDownLatch(1);
		AjaxSwingThreadGroup group = new AjaxSwingThreadGroup(agent) {
			@Override
			public void releaseThread(Thread thread) {
				super.releaseThread(thread);
				// The helper starts only while taken is still 1, and this release then blocks on
				// taken until that helper is done, so the pool is entered again while the first
				// release is still in progress.
				if (taken.getCount() > 0) {
					new Thread(() -> {
						try {
							// Any failure is swallowed here, so a helper that cannot get or run a
							// thread shows up only as the 10-second wait on second timing out.
							allocateThread().runMethod(agent, second, "countDown");
						} catch (Exception x) {
						}
						taken.countDown();
					}).start();
					try {
						taken.await();
					} catch (InterruptedException x) {
					}
				}
			}
		};
		// Releasing the thread after this first operation is what reaches the override above; the
		// latch passed here is never looked at.
		group.allocateThread().runMethod(agent, new CountDownLatch(1), "countDown");
		assertTrue(second.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void aThreadsAgentIsFoundWhileOtherObjectsAreRegistered() throws Exception {
		// This thread's agent is registered before the other thread starts, so every lookup below
		// must find it.
		ClientAgentManager.setMyAgent(Thread.currentThread(), agent);
		List<Object> keys = new ArrayList<>();
		Thread other = new Thread(() -> {
			// 1 << 19 is 524288 fresh keys, all for the same agent, registered while this thread
			// keeps looking its own agent up.
			for (int i = 0; i < 1 << 19; i++) {
				keys.add(new Object());
				ClientAgentManager.setMyAgent(keys.get(i), agent);
			}
		});
		other.start();
		int missed = 0;
		// Every lookup that does not return agent counts as a miss, and even one miss fails the
		// test.
		while (other.isAlive())
			missed += ClientAgentManager.getMyAgent(Thread.currentThread()) == agent ? 0 : 1;
		assertEquals(0, missed);
	}
}
