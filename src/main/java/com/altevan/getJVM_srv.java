/*
 * Connects once to the JMX RMI endpoint on localhost port 9999 and prints, in order, the sorted
 * MBean domains, the default domain and every registered MBean name. It then prints the
 * total-started and live thread counts read from a Threading MXBean proxy. Any exception along the
 * way is printed by the single catch.
 */
package com.altevan;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getJVM_srv {
	
	public static void main(String[] args) {
		
		String host = "localhost";
		int port = 9999;
		String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
		JMXConnector jmxConnector = null;

		try {
			JMXServiceURL serviceUrl = new JMXServiceURL(url);
			jmxConnector = JMXConnectorFactory.connect(serviceUrl, null);
			MBeanServerConnection mbeanConn = jmxConnector.getMBeanServerConnection();
			
			System.out.println("\nDomains:");
			String domains[] = mbeanConn.getDomains();
			Arrays.sort(domains);
			for (String domain : domains)
			{
				System.out.println("\tDomain = " + domain);
			}
			System.out.println("\nMBeanServer default domain = " + mbeanConn.getDefaultDomain());
			System.out.println("\nQuery MBeanServer MBeans:");
			// A TreeSet orders the names by ObjectName's natural ordering, because queryNames
			// returns a set with no defined order.
			Set<ObjectName> names = new TreeSet<ObjectName>(mbeanConn.queryNames(null, null));

			for (ObjectName name : names)
			{
				System.out.println("\tObjectName = " + name);
			}			
			
			ObjectName on = new ObjectName("java.lang:type=Threading");
			// Check instance
			mbeanConn.getObjectInstance(on);
			
			ThreadMXBean bean = ManagementFactory.newPlatformMXBeanProxy(mbeanConn, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
			if (bean == null)
			{
				System.err.println("Failed: could not get threading mbean.");
				System.exit(1);
			}
			
			System.out.println("Number of All threads = " + bean.getTotalStartedThreadCount());
			System.out.println("Number of live threads = " + bean.getThreadCount());
			jmxConnector.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
