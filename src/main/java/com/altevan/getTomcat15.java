/*
 * Connects to a JMX agent over RMI, looks up the Catalina ThreadPool MBeans and prints thread
 * counts for the pool whose name key is http-8080. The constructor opens the connection and keeps
 * the MBeanServerConnection. getObjectNames fills objectNames and then calls doCheck, and main
 * closes the connector afterwards. doCheck iterates objectNames, so it relies on getObjectNames
 * having run first.
 */
package com.altevan;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getTomcat15 {
	private MBeanServerConnection mbsc = null;
	private Set<ObjectName> objectNames = null;
	private JMXConnector connector;

	public getTomcat15(String ip,String port) throws Exception {
		// The URL asks the RMI registry at ip:port for the stub bound as jmxrmi; a failed lookup
		// or connect throws out of the constructor, and main then never reaches close.
		String jmxURL = "service:jmx:rmi:///jndi/rmi://"+ip+":"+port+"/jmxrmi";
        JMXServiceURL serviceURL = new JMXServiceURL(jmxURL);
        connector = JMXConnectorFactory.connect(serviceURL);        
        mbsc = connector.getMBeanServerConnection();
	}

	public int doCheck() {
		// Tomcat Thread Pool
        int threadMax = 0, threadCount = 0, threadUse = 0;
		try {
			for (Iterator<ObjectName> iterator = objectNames.iterator(); iterator.hasNext();) {
				ObjectName obj = iterator.next();
				// The break means only the first matching pool is reported; if none matches,
				// nothing is printed and 0 is still returned.
				if (obj.getKeyProperty("name").equals("http-8080")) {
					ObjectName objname = new ObjectName(obj.getCanonicalName());
					// Each attribute is turned into text and then parsed, so a non-integer value
					// throws NumberFormatException and doCheck returns 1.
					threadMax = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "maxThreads")));
					threadCount = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadCount")));
		            threadUse = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadsBusy")));
					System.out.println("mic Session Total : " + 0);
					System.out.println("Thread Total:   " + threadMax);
					// Idle is current minus busy threads, e.g. 25 current with 10 busy prints 15.
					System.out.println("Thread Idle:    " + (threadCount - threadUse));
					System.out.println("Thread Standby: " + (threadCount - threadUse));
					System.out.println("Thread Running: " + threadUse);
					break;
				}
			}
			return 0;
		} catch (Exception e) {
			System.out.println("doCheck: exception " + e.getMessage());
			return 1;
		}
	}

	public void getObjectNames() {
		try {
            // The trailing wildcard matches every ThreadPool MBean in the Catalina domain,
            // whatever its other keys are.
            ObjectName threadpoolObjName = new ObjectName("Catalina:type=ThreadPool,*");
            objectNames = mbsc.queryNames(threadpoolObjName, null);
            doCheck();
		} catch (Exception ex) {
			System.out.println("getObjectNames: exception " + ex.getMessage());
		}
	}

	public static void main(String args[]) {
		try {
			getTomcat15 gt = new getTomcat15(args[0],args[1]);
			gt.getObjectNames();
			gt.connector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
