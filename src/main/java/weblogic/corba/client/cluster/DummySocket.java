package weblogic.corba.client.cluster;

import java.net.Socket;

/**
An unconnected socket, handed to the ORB in place of one to a cluster
member that can't be reached, so the ORB reports a communication failure
for that member.
*/
public class DummySocket extends Socket
{
}
