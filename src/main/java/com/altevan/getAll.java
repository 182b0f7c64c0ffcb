/*
 * Sends one command, taken from the first program argument, to a local agent on loopback port 5678
 * and prints the agent's reply. get_rest opens a new socket for each call, writes the command as
 * one line, reads exactly one reply line and then closes the socket. For getData it splits the
 * colon-separated reply into labeled thread counts. For the two dump commands it maps the argument
 * to the agent's command name and reports success when the reply is "ok" in any letter case.
 */
package com.altevan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.http.client.ClientProtocolException;

public class getAll {
	/**
	 * Static and reassigned on every call, so it only ever holds the most recent connection.
	 */
	static Socket server;
	/* Request */
	public void get_rest(String cmd) {
		try {
			server = new Socket("127.0.0.1", 5678);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
			PrintWriter out = new PrintWriter(server.getOutputStream());
			
			if (cmd.equals("getData"))
			{
				out.println(cmd);
				out.flush();
				/* Receive data */
				cmd = in.readLine();
				server.close();

				// A reply of "0" (sent by the WebLogic agent when its runtime query fails) or a
				// closed connection prints the all-zero block. The reply "app:0:40:15:15:25:..."
				// prints "app Session Total : 0", then Total 40, Idle 15, Standby 15 and Running
				// 25. Fields after the sixth are read but never printed.
				if (cmd != null && !(cmd.equals("0")))
				{
					String[] fields;
					fields = cmd.split(":");

					System.out.println(fields[0] + " Session Total : " + fields[1]);
					System.out.println("Thread Total:   " + fields[2]);
					System.out.println("Thread Idle:    " + fields[3]);
					System.out.println("Thread Standby: " + fields[4]);
					System.out.println("Thread Running: " + fields[5]);
				} else {
					System.out.println("0 Session Total : 0");
					System.out.println("Thread Total:   0");
					System.out.println("Thread Idle:    0");
					System.out.println("Thread Standby: 0");
					System.out.println("Thread Running: 0");
				}
			} else if(cmd.equals("JROCKIT_getDump")) {
				out.println("JROCKIT_getHeapDump");
				out.flush();
				/* Receive data */
				cmd = in.readLine();
				server.close();
				if (cmd != null && cmd.equalsIgnoreCase("OK")) 
					System.out.println("Heapdump is created!");
				else 
					System.out.println("Heapdump create error!");
			}else if(cmd.equals("SUN_getDump")) {
				out.println("SUN_getHeapDump");
				out.flush();
				cmd = in.readLine();
				server.close();
				if (cmd != null && cmd.equalsIgnoreCase("OK")) 
					System.out.println("Heapdump is created!");
				else 
					System.out.println("Heapdump create error!");			
			}else if(cmd.equals("end")){
				out.println(cmd);
				out.flush();
				cmd = in.readLine();
				server.close();
			}else{
				out.println(cmd);
				out.flush();
				cmd = in.readLine();
				server.close();				
				System.out.println("Input parameter is wrong!");				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		
		getAll get_all;
		get_all = new getAll();
		get_all.get_rest(args[0]);
	}
}
