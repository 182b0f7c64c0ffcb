/*
 * Checks the getJVM agent, run in its own JVM, against a target JVM with a 64 MB heap limit and
 * JMX open, and checks getAll as the agent's client. Each test starts a fresh agent on the
 * target's JMX port and talks to it on port 5678 or through getAll. The after-hook then stops that
 * agent with getAll end. The target and the /app/logs directory are set up once for the class.
 */
package com.altevan;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The getJVM agent in its own JVM, watching a JVM started with -Xmx and JMX, and getAll as its client. */
public class GetJVMTest {
	static Process target;
	static int jmxPort;
	Process agent;

	@BeforeClass
	public static void startTarget() throws Exception {
		jmxPort = Jobs.freePort();
		List<String> cmd = new ArrayList<String>();
		// rmiregistry serves as a long-running JVM; -J hands each option to that JVM, so the heap
		// limit and JMX settings apply to it, and the last argument is the registry's own port.
		cmd.add(Jobs.JAVA_HOME + "/bin/rmiregistry");
		cmd.add("-J-Xmx64m");
		for (String option : Jobs.jmx(jmxPort))
			cmd.add("-J" + option);
		cmd.add("" + Jobs.freePort());
		target = new ProcessBuilder(cmd).inheritIO().start();
		Files.createDirectories(Paths.get("/app/logs"));
	}

	@AfterClass
	public static void stopTarget() throws Exception {
		target.destroy();
		target.waitFor();
	}

	/** Starts the agent as the README does and waits until it answers. */
	void startAgent(String javaHome) throws Exception {
		ProcessBuilder pb = Jobs.java(Jobs.CLASSPATH, 0, "com.altevan.getJVM", "localhost", "" + jmxPort);
		pb.environment().put("JAVA_HOME", javaHome);
		pb.environment().put("PATH", Jobs.JAVA_HOME + "/bin:" + System.getenv("PATH"));
		pb.environment().put("MARATHON_APP_ID", "/agenttest");
		pb.environment().put("HOSTNAME", "ci");
		agent = pb.start();
		Jobs.send("getData");
	}

	@After
	public void endStopsTheAgent() throws Throwable {
		// Runs after every test, each of which started an agent; end must print nothing, and the
		// agent process must exit within 20 seconds.
		assertEquals("", Jobs.output(() -> getAll.main(new String[] { "end" })));
		assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void getDataReportsThreadsAndHeap() throws Throwable {
		startAgent(Jobs.JAVA_HOME);
		String[] raw = Jobs.send("getData").trim().split(":");
		try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"))) {
			MemoryMXBean memory = ManagementFactory.newPlatformMXBeanProxy(c.getMBeanServerConnection(), ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
			// Field 6 of the colon-separated reply is the heap maximum, compared exactly with the
			// target's own MemoryMXBean.
			assertEquals(memory.getHeapMemoryUsage().getMax(), Long.parseLong(raw[6]));
			long used = Long.parseLong(raw[7]);
			// Heap use moves between the two reads, so field 7 only has to be nearer the target's
			// heap usage than its non-heap usage.
			assertTrue(Math.abs(used - memory.getHeapMemoryUsage().getUsed()) < Math.abs(used - memory.getNonHeapMemoryUsage().getUsed()));
		}
		// The backreference makes Idle equal Standby; the total must be idle plus running, and
		// some thread must be running.
		Matcher m = Pattern.compile("app Session Total : 0\nThread Total:   (\\d+)\nThread Idle:    (\\d+)\nThread Standby: \\2\nThread Running: (\\d+)\n")
				.matcher(Jobs.output(() -> getAll.main(new String[] { "getData" })));
		assertTrue(m.matches());
		assertEquals(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)));
		assertTrue(Integer.parseInt(m.group(3)) > 0);
	}

	@Test
	public void sunDumpMakesTheHeapDump() throws Throwable {
		Path dump = Paths.get("/app/logs/sun_heapdump.hprof");
		Files.deleteIfExists(dump);
		startAgent(Jobs.JAVA_HOME);
		assertEquals("Heapdump is created!\n", Jobs.output(() -> getAll.main(new String[] { "SUN_getDump" })));
		// The dump was deleted beforehand, so its appearance within 120 polls of 500 ms, one
		// minute, shows this run wrote it.
		for (int i = 0; i < 120 && !Files.exists(dump); i++)
			Thread.sleep(500);
		assertTrue(Files.exists(dump));
	}

	@Test
	public void sunThreadDump() throws Exception {
		startAgent(Jobs.JAVA_HOME);
		assertTrue(Jobs.send("SUN_getThreadDump").contains("Full thread dump"));
	}

	@Test
	public void jrockitThreadDumpThroughTheStandIn() throws Exception {
		// JAVA_HOME points at the stubs/jrockit directory rather than this JDK, yet the reply must
		// still hold a thread dump.
		startAgent(Paths.get("stubs/jrockit").toAbsolutePath().toString());
		assertTrue(Jobs.send("JROCKIT_getThreadDump").contains("Full thread dump"));
	}

	@Test
	public void getTailReadsTodaysLog() throws Exception {
		// The name joins the app id without its slash, the host name and today's date as yyyyMMdd,
		// as startAgent sets them; the expected reply is a newline and then the file's lines.
		Files.write(Paths.get("/app/logs/agenttest-ci-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"), "first\nlast\n".getBytes());
		startAgent(Jobs.JAVA_HOME);
		assertEquals("\nfirst\nlast\n", Jobs.send("getTail"));
	}

	@Test
	public void unknownCommandsFail() throws Throwable {
		startAgent(Jobs.JAVA_HOME);
		assertEquals("FAIL\n", Jobs.send("getSomething"));
		assertEquals("Input parameter is wrong!\n", Jobs.output(() -> getAll.main(new String[] { "getSomething" })));
	}
}
