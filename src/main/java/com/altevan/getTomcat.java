/*
 * Connects to a JMX RMI endpoint given by IP and port arguments, reads heap usage and the thread
 * counts of one Catalina thread pool, and prints them in the labeled layout getAll uses for
 * getData. The constructor opens the connection, getObjectNames runs doCheck once, and main then
 * closes the connector.
 */
package com.altevan;

import java.lang.management.MemoryUsage;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getTomcat
{   
	private MBeanServerConnection mbsc;
	private Set<ObjectName> objectNames;
	private JMXConnector connector;
   
	public getTomcat(String ip, String port) throws Exception {   		
    	mbsc = null;
    	objectNames = null;
		String jmxURL="service:jmx:rmi:///jndi/rmi://" + ip + ":" + port+ "/jmxrmi";   
		JMXServiceURL serviceURL = new JMXServiceURL(jmxURL);
		connector = JMXConnectorFactory.connect(serviceURL);   
		mbsc = connector.getMBeanServerConnection();
	}

	public int  doCheck(){  
		int threadCount = 0;
		int threadUse = 0;
		try{   
			ObjectName heapObjName = new ObjectName( "java.lang:type=Memory");
			// Converts the composite HeapMemoryUsage attribute into a MemoryUsage so its max and
			// used bytes can be read.
			MemoryUsage heapMemoryUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(heapObjName, "HeapMemoryUsage"));
			long maxMemory = heapMemoryUsage.getMax();
        	long usedMemory = heapMemoryUsage.getUsed();
			ObjectName threadpoolObjName = new ObjectName("Catalina:type=ThreadPool,*");   
			objectNames = mbsc.queryNames(threadpoolObjName, null);				
			ObjectName objname = null;
			for (Iterator<ObjectName> it = objectNames.iterator(); it.hasNext();) {
				ObjectName obj = it.next();
				//	线程池：http-8080、ajp-8009
				if (obj.getKeyProperty("name").indexOf("8080") != -1) {
					objname = new ObjectName(obj.getCanonicalName());
					break;
				}   
			}	
			// No thread pool on port 8080: nothing to report
			if (objname == null) {
				return 0;
			}
			// String.valueOf followed by parseInt accepts the attribute whatever numeric type it
			// comes back as.
			threadCount = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadCount")));
			threadUse = Integer.parseInt(String.valueOf(mbsc.getAttribute(objname, "currentThreadsBusy")));

			System.out.println("mic Session Total : " + 0);
			System.out.println("Thread Total:   " + threadCount);
			// Idle and standby are both count minus busy: count 10 and busy 4 print Idle 6,
			// Standby 6 and Running 4.
			System.out.println("Thread Idle:    " + (threadCount-threadUse));
			System.out.println("Thread Standby: " + (threadCount-threadUse));
			System.out.println("Thread Running: " + threadUse);
			System.out.println("JVM Mem Max: " + maxMemory);
			System.out.println("JVM Mem Used: " + usedMemory);
		   
			return 0;   
		}   
		catch(Exception e){   
			System.out.println("doCheck: exception "+e.getMessage());   
			// Returns 1 on any failure, while success and the no-pool case both return 0;
			// getObjectNames ignores the result.
			return 1;   
		}   
	}	

	public  void getObjectNames(){   
		try {   
			doCheck();   
	   		}   
	 	catch(Exception ex){   
	  		System.out.println("getObjectNames: exception "+ex.getMessage());   
		}   
	}
	
	public static void main(String[] args) {
		getTomcat gt;
		try {
			gt = new getTomcat(args[0], args[1]);
			gt.getObjectNames(); 
			// Reached only if the constructor connected; a connection failure goes straight to the
			// catch.
			gt.connector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
