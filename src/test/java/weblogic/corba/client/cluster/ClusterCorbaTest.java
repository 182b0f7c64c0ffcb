/*
 * Runs a server ORB with a transient name service on a free port and a client ORB whose legacy
 * socket factory is ORBSocketFactory. It checks the factory's sockets and how fast a call to a
 * closed port fails. It also checks ClusterComponentHelper's marshalling, both through a stream
 * and through an Any.
 */
package weblogic.corba.client.cluster;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

import weblogic.corba.client.utils.EndPointInfo;

public class ClusterCorbaTest {
	static ORB server, client;
	static int port, closed;

	@BeforeClass
	public static void startOrbs() throws Exception {
		// Both sockets close at the end of the try, leaving two free ports: port goes to the
		// server ORB, and closed is left with no listener.
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) { port = s.getLocalPort(); closed = t.getLocalPort(); }
		Properties p = new Properties();
		p.put("com.sun.CORBA.ORBServerPort", "" + port);
		server = ORB.init(new String[0], p);
		new TransientNameService((com.sun.corba.se.spi.orb.ORB) server);
		Properties c = new Properties();
		c.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", ORBSocketFactory.class.getName());
		client = ORB.init(new String[0], c);
	}

	@AfterClass
	public static void stopOrbs() {
		client.destroy();
		server.destroy();
	}

	@Test
	public void callGoesThroughTheFactory() throws Exception {
		NamingContextExtHelper.narrow(client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService")).to_name("a/b");
		// The factory is taken from the client ORB's data; its private timeout field is read by
		// reflection and must be 3000.
		ORBSocketFactory factory = (ORBSocketFactory) ((com.sun.corba.se.spi.orb.ORB) client).getORBData().getLegacySocketFactory();
		java.lang.reflect.Field timeout = ORBSocketFactory.class.getDeclaredField("timeout");
		timeout.setAccessible(true);
		assertEquals(3000, timeout.getInt(factory));
		assertTrue(factory.createSocket(new EndPointInfo("", closed, "IIOP_CLEAR_TEXT")) instanceof DummySocket);
		assertTrue(factory.createSocket(new EndPointInfo("127.0.0.1", closed, "IIOP_CLEAR_TEXT")) instanceof DummySocket);
	}

	@Test
	public void closedPortFailsAtOnce() throws Exception {
		long start = System.currentTimeMillis();
		try {
			client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + closed + "/NameService")._non_existent();
			fail();
		} catch (COMM_FAILURE e) {
			// The COMM_FAILURE must arrive in under two seconds.
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void marshalsClusterComponent() throws Exception {
		ClusterComponent cc = new ClusterComponent();
		cc.algorithm = "round-robin";
		cc.idempotent = true;
		cc.jndiName = "ejb/Bean";
		// Only references are marshalled here, so the second one, at port + 1, is never called.
		cc.replicas = new org.omg.CORBA.Object[] { client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"), client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + (port + 1) + "/NameService") };
		// 1L << 40 is 1099511627776, beyond the int range, so the round trip shows that version
		// keeps more than 32 bits.
		cc.version = 1L << 40;
		org.omg.CORBA.portable.OutputStream out = client.create_output_stream();
		ClusterComponentHelper.write(out, cc);
		org.omg.CORBA.Any any = client.create_any();
		ClusterComponentHelper.insert(any, cc);
		for (ClusterComponent back : new ClusterComponent[] { ClusterComponentHelper.read(out.create_input_stream()), ClusterComponentHelper.extract(any) }) {
			assertEquals(cc.algorithm, back.algorithm);
			assertEquals(cc.idempotent, back.idempotent);
			assertEquals(cc.stickToFirstServer, back.stickToFirstServer);
			assertEquals(cc.jndiName, back.jndiName);
			assertEquals(cc.version, back.version);
			assertEquals(2, back.replicas.length);
			assertTrue(back.replicas[0]._is_equivalent(cc.replicas[0]));
			assertTrue(back.replicas[1]._is_equivalent(cc.replicas[1]));
		}
		assertEquals(TCKind.tk_struct, ClusterComponentHelper.type().kind());
		// Six members, one for each ClusterComponent field.
		assertEquals(6, any.type().member_count());
	}
}
