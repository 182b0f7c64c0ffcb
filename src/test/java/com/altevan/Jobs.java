package com.altevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.function.ThrowingRunnable;

/** What the tests share: the programs' output, their JVMs, the agent's port. */
class Jobs {
	static final String JAVA_HOME = System.getProperty("java.home");
	static final String CLASSPATH = "target/classes:target/lib/*:target/test-classes";

	static int freePort() throws IOException {
		// The port is free only once the socket closes, and another process may take it before it
		// is used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The options that open a JVM's JMX RMI connector on port, as users start it. */
	static List<String> jmx(int port) {
		return Arrays.asList("-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false");
	}

	/** A JVM on classpath, with JMX on jmxPort unless it is 0. */
	static ProcessBuilder java(String classpath, int jmxPort, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA_HOME + "/bin/java", "-cp", classpath));
		if (jmxPort != 0)
			cmd.addAll(jmx(jmxPort));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).inheritIO();
	}

	/** What main prints, System.out and System.err together. */
	static String output(ThrowingRunnable main) throws Throwable {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// This is set after setOut, so err writes into the same buffer and the order of lines is
		// kept.
		System.setErr(System.out);
		try {
			// The streams are restored even if main throws; the exception then propagates and the
			// captured output is lost.
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/** A connection to port on 127.0.0.1, tried every half second for a minute. */
	static Socket connect(int port) throws Exception {
		// 121 tries with 120 half-second sleeps: the ConnectException is rethrown after about 60
		// s.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 120)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	static void waitForPort(int port) throws Exception {
		connect(port).close();
	}

	/** Sends one command to the agent on 127.0.0.1:5678 and returns its whole reply; waits for the agent to listen. */
	static String send(String cmd) throws Exception {
		// The port is fixed at 5678, so only one agent can be tested at a time.
		try (Socket s = connect(5678)) {
			s.getOutputStream().write((cmd + "\n").getBytes());
			// The reply is read to end of stream, so the agent must close the connection after
			// answering.
			return new String(s.getInputStream().readAllBytes());
		}
	}
}
