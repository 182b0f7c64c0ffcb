package weblogic.management.remote.t3;

import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * Stand-in for a WebLogic server (not the real one), holding only what getThread reads: a JMX RMI
 * connector on the given port under the JNDI name weblogic.management.mbeanservers.runtime, that
 * lets in no user and password but those it was started with, and the runtime MBeans:
 * RuntimeService, its ServerRuntime, that one's JVMRuntime (this JVM's heap), ThreadPoolRuntime
 * and ApplicationRuntimes.
 *
 * Usage: StandInServer port user password threadTotal threadIdle standby app[:sessions] ...
 * An application given with a session count holds one WebAppComponentRuntime with that many
 * sessions; one without holds no component.
 */
public class StandInServer {

	/** An MBean of named read-only attributes; a Callable is called on each read. */
	static class RuntimeBean implements DynamicMBean {
		final Map<String, Object> attributes = new HashMap<String, Object>();

		public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException {
			Object value = attributes.get(name);
			if (value == null)
				throw new AttributeNotFoundException(name);
			try {
				return value instanceof Callable ? ((Callable<?>) value).call() : value;
			} catch (Exception e) {
				throw new MBeanException(e);
			}
		}

		public void setAttribute(Attribute attribute) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Ignores names and returns an empty list, whereas WebLogic's runtime MBeans return the
		 * attributes asked for; readers here must use getAttribute.
		 */
		public AttributeList getAttributes(String[] names) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		public Object invoke(String operation, Object[] params, String[] signature) {
			throw new UnsupportedOperationException(operation);
		}

		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(RuntimeBean.class.getName(), "stand-in runtime MBean", null, null, null, null);
		}
	}

	static MBeanServer mbs = MBeanServerFactory.newMBeanServer();

	static ObjectName register(String name, String type, Object... attributes) throws Exception {
		RuntimeBean bean = new RuntimeBean();
		for (int i = 0; i < attributes.length; i += 2)
			bean.attributes.put((String) attributes[i], attributes[i + 1]);
		ObjectName on = new ObjectName("com.bea:Name=" + name + ",Type=" + type);
		mbs.registerMBean(bean, on);
		return on;
	}

	public static void main(String[] args) throws Exception {
		final int port = Integer.parseInt(args[0]);
		final String user = args[1], password = args[2];
		final Runtime jvm = Runtime.getRuntime();

		List<ObjectName> apps = new ArrayList<ObjectName>();
		for (int i = 6; i < args.length; i++) {
			String[] app = args[i].split(":");
			List<ObjectName> components = new ArrayList<ObjectName>();
			if (app.length > 1) {
				String[] sessions = new String[Integer.parseInt(app[1])];
				for (int s = 0; s < sessions.length; s++)
					sessions[s] = app[0] + "-session-" + s;
				components.add(register(app[0] + "_web", "WebAppComponentRuntime", "Type", "WebAppComponentRuntime", "ServletSessionsMonitoringIds", sessions));
			}
			apps.add(register(app[0], "ApplicationRuntime", "Name", app[0], "ComponentRuntimes", components.toArray(new ObjectName[0])));
		}
		ObjectName jvmRT = register("AdminServer", "JVMRuntime",
				"HeapSizeMax", (Callable<Long>) () -> jvm.maxMemory(),
				// free below HeapSizeMax, so that max minus free is the heap in use
				"HeapFreeCurrent", (Callable<Long>) () -> jvm.maxMemory() - (jvm.totalMemory() - jvm.freeMemory()));
		ObjectName poolRT = register("ThreadPoolRuntime", "ThreadPoolRuntime", "ExecuteThreadTotalCount", Integer.valueOf(args[3]),
				"ExecuteThreadIdleCount", Integer.valueOf(args[4]), "StandbyThreadCount", Integer.valueOf(args[5]));
		ObjectName serverRT = register("AdminServer", "ServerRuntime", "JVMRuntime", jvmRT, "ThreadPoolRuntime", poolRT,
				"ApplicationRuntimes", apps.toArray(new ObjectName[0]));
		register("RuntimeService", "weblogic.management.mbeanservers.runtime.RuntimeServiceMBean", "ServerRuntime", serverRT);

		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
			String[] c = (String[]) credentials;
			if (c == null || !user.equals(c[0]) || !password.equals(c[1]))
				throw new SecurityException("Authentication failed");
			return new Subject();
		});
		LocateRegistry.createRegistry(port);
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port
				+ "/weblogic.management.mbeanservers.runtime"), env, mbs).start();
		System.out.println("StandInServer listening on " + port);
	}
}
