package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Stand-in for the t3 JMX connector provider of a WebLogic client (not the real one): it reaches
 * StandInServer through the JDK's RMI connector, with the user and password it is given
 * (Context.SECURITY_PRINCIPAL and SECURITY_CREDENTIALS) as the JMX credentials.
 */
public class ClientProvider implements JMXConnectorProvider {
	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
		Map<String, Object> env = new HashMap<String, Object>(environment);
		env.put(JMXConnector.CREDENTIALS, new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL), (String) environment.get(Context.SECURITY_CREDENTIALS) });
		// t3://host:port/jndi/NAME becomes rmi's /jndi/rmi://host:port/NAME
		String name = url.getURLPath().substring("/jndi".length());
		return JMXConnectorFactory.newJMXConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + name), env);
	}
}
