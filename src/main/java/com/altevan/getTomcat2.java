/*
 * Opens a JMX connection over RMI to a Tomcat instance, queries the Catalina ThreadPool MBeans and
 * prints thread figures for the pool named "http-nio-8080". The constructor connects,
 * getObjectNames stores the query result in objectNames and passes control to doCheck, and main
 * closes the connector when that returns. doCheck must follow getObjectNames, because it iterates
 * the set that call stores.
 */
package com.altevan;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getTomcat2 {
	private MBeanServerConnection mbsc = null;
	private Set<ObjectName> objectNames = null;
	private JMXConnector connector;

	public getTomcat2(String ip,String port) throws Exception {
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
				// getKeyProperty returns a quoted value exactly as written in the ObjectName,
				// quotes included, so the literal carries escaped quotes; plain http-nio-8080
				// would not match a quoted name.
				if (obj.getKeyProperty("name").equals("\"http-nio-8080\"")) {
					ObjectName objname = new ObjectName(obj.getCanonicalName());
					// Values pass through String.valueOf before parseInt, so any attribute that is
					// missing or not an integer ends in the catch and a return of 1.
					threadMax = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "maxThreads")));
					threadCount = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadCount")));
		            threadUse = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadsBusy")));
					System.out.println("mic Session Total : " + 0);
					System.out.println("Thread Total:   " + threadMax);
					// Idle is derived from current and busy threads, e.g. currentThreadCount 40
					// and currentThreadsBusy 6 prints 34.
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
            ObjectName threadpoolObjName = new ObjectName("Catalina:type=ThreadPool,*");
            objectNames = mbsc.queryNames(threadpoolObjName, null);
            doCheck();
		} catch (Exception ex) {
			System.out.println("getObjectNames: exception " + ex.getMessage());
		}
	}

	public static void main(String args[]) {
		try {
			getTomcat2 gt = new getTomcat2(args[0],args[1]);
			gt.getObjectNames();
			// close runs even when the query fails, since getObjectNames catches its own
			// exceptions.
			gt.connector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
