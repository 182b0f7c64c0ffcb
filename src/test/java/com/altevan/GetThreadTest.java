/*
 * Starts StandInServer in this JVM once, with 40 threads, 10 idle, 5 standby, myapp holding 3
 * sessions and consoleapp none. The getThread agent is then run against it with right and wrong
 * credentials.
 */
package com.altevan;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.management.remote.t3.StandInServer;

/** The getThread agent against the stand-in server, and getAll as its client. */
public class GetThreadTest {
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = Jobs.freePort();
		StandInServer.main(new String[] { "" + port, "weblogic", "welcome1", "40", "10", "5", "myapp:3", "consoleapp" });
	}

	@Test
	public void getDataFromTheRuntimeMBeans() throws Throwable {
		// The agent runs on a daemon thread in this JVM, so it reports this JVM's heap and cannot
		// keep the test JVM alive.
		Thread agent = new Thread(() -> {
			try {
				getThread.main(new String[] { "localhost", "" + port, "weblogic", "welcome1" });
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		agent.setDaemon(true);
		agent.start();
		String[] raw = Jobs.send("getData").trim().split(":");
		assertEquals(Runtime.getRuntime().maxMemory(), Long.parseLong(raw[6]));
		assertTrue(Long.parseLong(raw[7]) > 0 && Long.parseLong(raw[7]) <= Runtime.getRuntime().totalMemory());
		// Running is 40 - 10 - 5 = 25, and the expected listing names myapp alone.
		assertEquals("myapp Session Total : 3\nThread Total:   40\nThread Idle:    10\nThread Standby: 5\nThread Running: 25\n",
				Jobs.output(() -> getAll.main(new String[] { "getData" })));
		assertEquals("", Jobs.output(() -> getAll.main(new String[] { "end" })));
		agent.join(20000);
		assertFalse(agent.isAlive());
	}

	@Test
	public void wrongPasswordKeepsThePortClosed() throws Throwable {
		Process agent = Jobs.java(Jobs.CLASSPATH, 0, "com.altevan.getThread", "localhost", "" + port, "weblogic", "wrong").start();
		try {
			// After four seconds the agent, given a wrong password, must still be running while
			// getAll cannot connect to it.
			Thread.sleep(4000);
			assertTrue(Jobs.output(() -> getAll.main(new String[] { "getData" })).contains("java.net.ConnectException"));
			assertTrue(agent.isAlive());
		} finally {
			agent.destroy();
			agent.waitFor();
		}
	}
}
