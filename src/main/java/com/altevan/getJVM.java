/*
 * Serves monitoring commands on loopback port 5678 for a JVM reached over JMX RMI at the host and
 * port given as arguments. main retries init every five seconds until it connects, then calls
 * get_value in an endless loop. Each get_value call accepts one connection, reads one command
 * line, answers it and closes the connection. getData answers from thread and memory MXBean
 * proxies over the shared JMX connection. The dump and tail commands run shell pipelines, either
 * reading their output through getShellOut or starting them without waiting, and end exits the
 * process.
 */
package com.altevan;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class getJVM {
	JMXConnector jmxConnector = null;
	JMXServiceURL serviceUrl = null;
	MBeanServerConnection mbeanConn = null;
	ServerSocket server = null;
	/**
	 * Shared by every getTail request; date and time only ever hold the values from the latest
	 * such request.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	Date date = null;
	String time = null;

	public void init(String host, int port) throws Exception {
		
		String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
		serviceUrl = new JMXServiceURL(url);
		JMXConnector oldConnector = jmxConnector;
		// If connect throws, jmxConnector and mbeanConn keep their previous values and the old
		// connector stays open.
		jmxConnector = JMXConnectorFactory.connect(serviceUrl, null);
		mbeanConn = jmxConnector.getMBeanServerConnection();
		// Binding to loopback keeps the command port unreachable from other hosts; a rerun of init
		// keeps the socket already bound.
		if (server == null) server = new ServerSocket(5678, 50, InetAddress.getByName("127.0.0.1"));
		// Closed once the new connection is in place: the close fails if the monitored JVM restarted.
		if (oldConnector != null) oldConnector.close();
	}
	
	/**
	 * Reads the process's standard output to end of stream and puts a newline before every line,
	 * so lines "a" and "b" give "\na\nb" and no output gives an empty string. Standard error is
	 * not read, and the caller's println adds one trailing line separator.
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

	public void get_value() throws Exception {

		Socket client = null;
		BufferedReader in = null;
		PrintWriter out = null;
		// Blocks until a client connects; the finally block closes this socket whatever the
		// command turns out to be.
		client = server.accept();
		try {
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			out = new PrintWriter(client.getOutputStream());
			// 마라톤에서 다른 변수를 사용 할 수 있어서 Xmx로 해당 변수를 사용중인 자바 프로세스를 찾는다.
				
			String[] jrockit_thread_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jrcmd `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'` print_threads" };		
			// Each pipeline takes the second ps column (the PID) of every process line containing
			// Xmx, drops the grep process itself, and passes the result to the JDK tool.
			String[] jrockit_heap_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jrcmd `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'` hprofdump" };
			String[] sun_thread_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jstack `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'`" };		
			String[] sun_heap_cmds = { "/bin/sh", "-c",
					"$JAVA_HOME/bin/jmap -dump:format=b,file=/app/logs/sun_heapdump.hprof `ps -ef | grep Xmx | grep -v grep | awk '{print $2}'`" };
			String cmd = in.readLine();
		
			if(cmd.equals("getData"))
			{
				ThreadMXBean bean = ManagementFactory
						.newPlatformMXBeanProxy(mbeanConn, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
				MemoryMXBean mmxb = ManagementFactory
						.newPlatformMXBeanProxy(mbeanConn, ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
			
				long jvm_max = mmxb.getHeapMemoryUsage().getMax();
				long jvm_used = mmxb.getHeapMemoryUsage().getUsed();						
			
				// Reply fields are: name "app", session count 0, peak thread count, idle and
				// standby (both peak minus live), running (live), heap max and heap used. Peak 40
				// and live 25 give "app:0:40:15:15:25:max:used".
				out.println("app:"+ 0 +":"+bean.getPeakThreadCount()+":"+(bean.getPeakThreadCount()-bean.getThreadCount())+":"+(bean.getPeakThreadCount()-bean.getThreadCount())+":"+bean.getThreadCount()+":"+jvm_max+":"+jvm_used);
				out.flush();
			}else if(cmd.equals("JROCKIT_getThreadDump")){
			
				out.println(getShellOut(Runtime.getRuntime().exec(jrockit_thread_cmds)));
				out.flush();
			}else if(cmd.equals("JROCKIT_getHeapDump")){
				// The dump process is started but not waited for, so "ok" only means the command
				// was launched; getAll compares it case-insensitively.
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
				// The shell expands both environment variables; time is today's date written as
				// eight digits by sdf.
				String[] tail_cmds = { "/bin/sh", "-c",
						"tail -n 1000 /app/logs" + "$MARATHON_APP_ID" + "-" + "$HOSTNAME" + "-" + time + ".log"};			
				out.println(getShellOut(Runtime.getRuntime().exec(tail_cmds)));
				out.flush();		
			} else if (cmd.equals("end")) {
				cmd = null;
				client.close();
				// Exits the whole agent, so the client's readLine after sending end sees end of
				// stream.
				System.exit(0);
			} else {
				// Unknown commands still get a reply line so the client's readLine returns.
				out.println("FAIL");
				out.flush();
			}
			
			cmd = null;
		
			in.close();
			out.close();
		} finally {
			client.close();
		}
		
	}
	
	public static void main(String[] args) {
		getJVM jvm = new getJVM();
		
		// args[0] is the JMX host and args[1] its port; a failed init is printed and retried after
		// five seconds.
		while (true) {
			try {
				jvm.init(args[0], Integer.parseInt(args[1]));
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(5000);
					continue;
				} catch (InterruptedException e1) {
				}
			}
		
			// Any failure serving a client replaces the JMX connection with a fresh one before the
			// next accept.
			while (true) {
				try {
					jvm.get_value();
				} catch (Exception e) {
					/* Try to reconnect once, then keep serving */
					try {
						jvm.init(args[0], Integer.parseInt(args[1]));
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
}
