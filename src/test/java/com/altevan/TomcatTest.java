/*
 * Runs one Tomcat for the whole class, with JMX on port 9999, and checks the output of getTomcat2,
 * getTomcat and getJVM_srv against it; start, stop and pool also serve Tomcat6Test.
 */
package com.altevan;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The checkers and getJVM_srv against a current Tomcat, from its distribution, with JMX on 9999. */
public class TomcatTest {
	static final String HOME = "target/apache-tomcat-11.0.24";
	static Process tomcat;

	/** Starts a Tomcat in its own JVM, as its startup scripts do, and waits until 8080 answers a request. */
	static Process start(String home, String classpath, int jmxPort) throws Exception {
		// catalina.home and catalina.base both point at home, and jmxPort goes to Jobs.java to
		// open JMX.
		Process p = Jobs.java(classpath, jmxPort, "-Dcatalina.home=" + home, "-Dcatalina.base=" + home, "org.apache.catalina.startup.Bootstrap", "start").start();
		Jobs.waitForPort(8080);
		((HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection()).getResponseCode();
		return p;
	}

	static void stop(Process p) throws Exception {
		p.destroy();
		p.waitFor();
	}

	@BeforeClass
	public static void startTomcat() throws Exception {
		tomcat = start(HOME, HOME + "/bin/bootstrap.jar:" + HOME + "/bin/tomcat-juli.jar", 9999);
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		stop(tomcat);
	}

	/** The pool block; group 1 is Thread Total, 2 idle and standby, 3 running. */
	static Matcher pool(String output) {
		// DOTALL lets group 4 take everything after the pool block, newlines included, so callers
		// can check what else was printed.
		Matcher m = Pattern.compile("mic Session Total : 0\nThread Total:   (\\d+)\nThread Idle:    (\\d+)\nThread Standby: \\2\nThread Running: (\\d+)\n(.*)", Pattern.DOTALL).matcher(output);
		assertTrue(output, m.matches());
		return m;
	}

	@Test
	public void getTomcat2ReadsTheNioPool() throws Throwable {
		Matcher m = pool(Jobs.output(() -> getTomcat2.main(new String[] { "localhost", "9999" })));
		assertEquals("200", m.group(1));
		// getTomcat2 must print nothing beyond the pool block.
		assertEquals("", m.group(4));
	}

	@Test
	public void getTomcatReadsThePoolAndHeap() throws Throwable {
		Matcher m = pool(Jobs.output(() -> getTomcat.main(new String[] { "localhost", "9999" })));
		assertEquals(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)));
		// getTomcat adds heap lines after the block, and used must be below max.
		Matcher heap = Pattern.compile("JVM Mem Max: (\\d+)\nJVM Mem Used: (\\d+)\n").matcher(m.group(4));
		assertTrue(heap.matches());
		assertTrue(Long.parseLong(heap.group(2)) < Long.parseLong(heap.group(1)));
	}

	@Test
	public void getJVM_srvListsTheJVM() throws Throwable {
		// Called with no arguments; its listing must cover the java.lang domain, Tomcat's NIO 8080
		// thread pool and a live-thread count.
		String out = Jobs.output(() -> getJVM_srv.main(new String[0]));
		assertTrue(out.contains("\tDomain = java.lang\n"));
		assertTrue(out.contains("\tObjectName = Catalina:type=ThreadPool,name=\"http-nio-8080\"\n"));
		assertTrue(out.contains("Number of live threads = "));
	}

	@Test
	public void nothingListeningPrintsTheFailure() throws Throwable {
		// freePort closes its socket before returning, so nothing listens on this port and the
		// connection must be refused.
		int closed = Jobs.freePort();
		assertTrue(Jobs.output(() -> getTomcat2.main(new String[] { "localhost", "" + closed })).contains("java.net.ConnectException"));
	}
}
