/*
 * Serves monitoring commands on loopback port 5678 for a WebLogic server reached over t3 with a
 * username and password. The constructor builds the service URL and the connection environment.
 * initConnection connects and resolves the server, JVM, thread-pool and application runtime MBean
 * names, which getRuntime later reads. main retries initConnection every five seconds, then binds
 * the socket and handles one command per accepted connection. getData returns getRuntime's
 * colon-separated line, the dump and tail commands run shell pipelines, and end closes the socket
 * and returns from main.
 */
package com.altevan;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getThread {
	private JMXServiceURL serviceURL;
	private Hashtable hContext;
	private MBeanServerConnection connection;
	private JMXConnector connector;
	/**
	 * Fixed name of the WebLogic runtime service MBean, the root from which initConnection reaches
	 * every other runtime MBean.
	 */
	private static ObjectName rtService;
	private ObjectName serverRT;
	private ObjectName poolRT;
	/**
	 * Set together with appLength by initConnection; getRuntime loops over the first appLength
	 * entries.
	 */
	private ObjectName[] appRT;
	private ObjectName jvmRT;
	private int appLength;
	
	static {
		try {			
			rtService = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
		} catch (MalformedObjectNameException e) {
			throw new AssertionError(e.getMessage());
		}
	}

	public getThread(String host, String port, String username, String password) {
		try {
			serviceURL = new JMXServiceURL("t3", host, Integer.parseInt(port), "/jndi/weblogic.management.mbeanservers.runtime");
		} catch (MalformedURLException e) {
			throw new AssertionError(e.getMessage());
		}
		hContext = new Hashtable();
		hContext.put(javax.naming.Context.SECURITY_PRINCIPAL, username);
		hContext.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
		// Tells JMXConnectorFactory to load the t3 protocol client from the
		// weblogic.management.remote package, which must be on the classpath.
		hContext.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		// Request waiting timeout (ms)
		hContext.put("jmx.remote.x.request.waiting.timeout", new Long(5000));
	}

	/**
	 * Must run before getRuntime, which reads every field set here. Each lookup after the first
	 * needs serverRT, so these steps must stay in this order. A repeat call replaces the fields
	 * but does not close the earlier connector.
	 */
	public void initConnection() throws Exception {
		// Connecting
		connector = JMXConnectorFactory.connect(serviceURL, hContext);
		// Connection
		connection = connector.getMBeanServerConnection();
		// Weblogic Server Runtime MBean
		serverRT = (ObjectName) connection.getAttribute(rtService, "ServerRuntime");
		// Get JVM runtime status
		jvmRT = (ObjectName) connection.getAttribute(serverRT, "JVMRuntime");
		// Get thread pool runtime status
		poolRT = (ObjectName) connection.getAttribute(serverRT, "ThreadPoolRuntime");
		// Application runtime
		appRT = (ObjectName[]) connection.getAttribute(serverRT, "ApplicationRuntimes");
		// Application total num 
		appLength = appRT.length;
	}

	/**
	 * Returns each standard-output line with a newline before it, or an empty string if there is
	 * no output, the same as getJVM.getShellOut.
	 */
	public static final String getShellOut(Process p) throws IOException {
		final StringBuilder sb = new StringBuilder();
		BufferedInputStream in = null;
		BufferedReader br = null;

		try {
			in = new BufferedInputStream(p.getInputStream());
			br = new BufferedReader(new InputStreamReader(in));
			String s;
			while ((s = br.readLine()) != null) {
				sb.append("\n");
				sb.append(s);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			br.close();
			in.close();
		}
		return sb.toString();
	}

	/**
	 * Returns "name:sessions:threadTotal:idle:standby:running:heapMax:heapUsed", the layout getAll
	 * parses, or "0" after any failure.
	 */
	public String getRuntime() {
		String result;
		try {
			String applicationName=null;
			String sessionsApplicationName=null;
			String[] servletSessionsMonitoringIds = null;
			// Only the last non-skipped web application's name and session IDs reach the result;
			// earlier values are overwritten.
			for (int x = 0; x < appLength; x++) {
				applicationName = (String) connection.getAttribute(appRT[x], "Name");
				/* Not get data in below application */
				if (applicationName.equals("consoleapp") || applicationName.equals("bea_wls_internal") || applicationName.equals("mejb") || (applicationName.indexOf("wls")!=-1) || (applicationName.indexOf("uddi")!=-1) ) {
					continue;
				}

				// Component Runtime
				ObjectName[] compRT = (ObjectName[]) connection.getAttribute(appRT[x], "ComponentRuntimes");				
				
				int compLength = compRT.length;
				// Only the first WebAppComponentRuntime of an application counts; its session
				// count is the length of that component's monitoring ID array.
				for (int y = 0; y < compLength; y++) {
					String componentType = (String) connection.getAttribute(compRT[y], "Type");

					if (componentType.equals("WebAppComponentRuntime")) {
						servletSessionsMonitoringIds = (String[]) connection.getAttribute(compRT[y], "ServletSessionsMonitoringIds");
						sessionsApplicationName = applicationName;
						break;
					}
				}
			}

			int threadTotalCount = ((Integer) connection.getAttribute(poolRT, "ExecuteThreadTotalCount")).intValue();
			int threadIdleCount = ((Integer) connection.getAttribute(poolRT, "ExecuteThreadIdleCount")).intValue();
			int threadStandbyCount = ((Integer) connection.getAttribute(poolRT, "StandbyThreadCount")).intValue();
			// Worked example: 20 total, 12 idle and 3 standby give 5 running.
			int threadRun = threadTotalCount - threadIdleCount - threadStandbyCount;
			
			long jvm_free = ((Long)connection.getAttribute(jvmRT,"HeapFreeCurrent")).longValue();
			long jvm_max = ((Long)connection.getAttribute(jvmRT,"HeapSizeMax")).longValue();		
			// Heap used is derived as maximum minus current free, e.g. max 1024 and free 256 give
			// 768, in the unit WebLogic reports.
			long jvm_used = jvm_max - jvm_free;

			// When no web application component is found, the name "test" and a fixed session
			// count of 100 are reported.
			if (servletSessionsMonitoringIds == null) {
				result = "test" + ":" + 100 + ":" + threadTotalCount + ":" + threadIdleCount + ":" + threadStandbyCount + ":" + threadRun + ":" + jvm_max + ":" + jvm_used;
			} else {
				result = sessionsApplicationName + ":" + servletSessionsMonitoringIds.length + ":" + threadTotalCount + ":"+ threadIdleCount + ":" + threadStandbyCount + ":" + threadRun + ":" + jvm_max + ":" + jvm_used;
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				/* Session has dead.... clean data */
				connector.close();
				// A close failure is only printed and the reconnect below still runs. This call
				// returns "0" whatever the outcome, so fresh data can only appear on a later
				// getData.
				connection = null;
				serverRT = null;
				poolRT = null;
				appRT = null;
			}catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				/* Weblogic may not be started.... try to make the session again */
				initConnection();
			}catch (Exception e1) {
				e1.printStackTrace();
			}
			result = "0";
		}

		return result;
	}
	
	public static void main(String[] args) throws IOException {
		String host = null;
		String port = null;
		String username = null;
		String password = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		String time = null;

		// Needs host, port, username and password in that order; fewer than four arguments exit
		// with status 1.
		if (args.length < 4) {
			System.exit(1);
		} else {
			host = args[0];
			port = args[1];
			username = args[2];
			password = args[3];
		}

		getThread t1 = new getThread(host, port, username, password);
		while (true) {
			// Wait 5s.... let it to start weblogic system.... 
			try {
				t1.initConnection();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(5000);
					continue;
				} catch (InterruptedException e1) {
				}
			}

			// Bound only after the first successful initConnection, so clients cannot connect
			// while WebLogic is unreachable at startup.
			ServerSocket server = new ServerSocket(5678, 50, InetAddress.getByName("127.0.0.1"));
			String[] jrockit_thread_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jrcmd `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'` print_threads" };		
			String[] jrockit_heap_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jrcmd `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'` hprofdump" };
			String[] sun_thread_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jstack `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'`" };		
			String[] sun_heap_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jmap -dump:format=b,file=/app/logs/sun_heapdump.hprof `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'`" };
			Socket client = null;
			BufferedReader in = null;
			PrintWriter out = null;
			while (true) {
				try {
					while (true) {				
						// Handles one command per connection: the client is closed after each
						// reply, so the next command needs a new connection.
						client = server.accept();
						in = new BufferedReader(new InputStreamReader(client.getInputStream()));
						out = new PrintWriter(client.getOutputStream());
						String cmd = in.readLine();
						if(cmd.equals("getData"))
						{
							out.println(t1.getRuntime());
							out.flush();
						}else if(cmd.equals("JROCKIT_getThreadDump")){
							
							out.println(getShellOut(Runtime.getRuntime().exec(jrockit_thread_cmds)));
							out.flush();
						}else if(cmd.equals("JROCKIT_getHeapDump")){
							Runtime.getRuntime().exec(jrockit_heap_cmds);
							out.println("ok");		
							out.flush();
						}else if(cmd.equals("SUN_getThreadDump")) {
							out.println(getShellOut(Runtime.getRuntime().exec(sun_thread_cmds)));
							out.flush();
						}else if(cmd.equals("SUN_getHeapDump")){
							Runtime.getRuntime().exec(sun_heap_cmds);
							out.println("ok");		
							out.flush();
						}else if(cmd.equals("getTail")) {
							date = new Date();		
							time = sdf.format(date);			
							String[] tail_cmds = { "/bin/sh", "-c",
									"tail -n 1000 /app/logs" + "$MARATHON_APP_ID" + "-" + "$HOSTNAME" + "-" + time + ".log"};			
							out.println(getShellOut(Runtime.getRuntime().exec(tail_cmds)));
							out.flush();
						} else if (cmd.equals("end")) {
							cmd = null;
							client.close();
							break;
						} else {
							out.println("FAIL");
							out.flush();
						}
						
						// Pauses one second after each reply before closing the connection, which
						// also delays the next accept.
						Thread.sleep(1000);
						cmd = null;
						in.close();
						out.close();
						client.close();
					}
				} catch (Exception e) {
					// Errors while serving close the current streams and go back to accepting on
					// the same socket. initConnection is not rerun here, because getRuntime
					// handles its own reconnects.
					e.printStackTrace();
					in.close();
					out.close();
					client.close();
					continue;
				}
				// Reached only through end, which shuts the listening socket and leaves main.
				server.close();
				return;
			}
		}
	}
}
