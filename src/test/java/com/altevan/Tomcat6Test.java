/*
 * Starts Tomcat 6 with JMX on a free port, checks that getTomcat15 reports 200 threads in its
 * pool, and stops the server even if the check fails.
 */
package com.altevan;

import static org.junit.Assert.*;

import org.junit.Test;

/** getTomcat15 against Tomcat 6, started from target/tomcat6 with the minimal conf/server.xml. */
public class Tomcat6Test {
	@Test
	public void getTomcat15ReadsTheHttp8080Pool() throws Throwable {
		int jmxPort = Jobs.freePort();
		Process tomcat = TomcatTest.start("target/test-classes/tomcat6", "target/tomcat6/*", jmxPort);
		try {
			assertEquals("200", TomcatTest.pool(Jobs.output(() -> getTomcat15.main(new String[] { "localhost", "" + jmxPort }))).group(1));
		} finally {
			TomcatTest.stop(tomcat);
		}
	}
}
