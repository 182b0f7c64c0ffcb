package weblogic.corba.client.cluster;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.client.utils.EndPointInfo;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
A socket factory for the WebLogic thin client.  The connect and read
timeout is taken from the ORB the first time an end point is resolved.
*/
public class ORBSocketFactory implements com.sun.corba.se.spi.legacy.connection.ORBSocketFactory
{
    protected static final boolean DEBUG = false; 
 
    private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME =
        "weblogic.thinclient.enableClusterFailOver";

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean ENABLE_CLUSTER_FAILOVER =
        initializeEnableClusterFailOverProperty();
    
    /**
     * -1 means the timeout has not yet been taken from the ORB.
     */
    private int timeout = -1;

    public ServerSocket createServerSocket(String type, int port) throws IOException
    {
        return ServerSocketFactory.getDefault().createServerSocket(port);    
    }

    /**
    Returns the primary IIOP address of the IOR as a clear-text end point.
    */
    public SocketInfo getEndPointInfo(ORB orb,
                                      IOR ior,
                                      SocketInfo endPointInfo)
    {
        // Fetched only on the first call. Later ORBs do not change the timeout.
        if  ( timeout < 0 )  {
           timeout = ORBHelper.getORBHelper().getORBTimeout(orb);
        }
        IIOPProfileTemplate template = (IIOPProfileTemplate)ior.getProfile().getTaggedProfileTemplate();
        IIOPAddress primary = template.getPrimaryAddress();
 
        // Only the primary address is used, always as clear-text IIOP.
        return new EndPointInfo( primary.getHost(), primary.getPort(), "IIOP_CLEAR_TEXT" );
    }

    public Socket createSocket(SocketInfo endPointInfo) throws IOException {
        try { // to connect to primary
            Socket sock = SocketFactory.getDefault().createSocket();
            sock.connect( new InetSocketAddress( endPointInfo.getHost(), endPointInfo.getPort() ),
                          timeout );

            // The same timeout bounds reads, so a stalled peer raises SocketTimeoutException.
            sock.setSoTimeout( timeout );

            return sock;
        } catch( IOException ie ) {

            // An empty host always gets a dummy socket
            if( 0 == endPointInfo.getHost().trim().length() ) {
                return new DummySocket();
            }

            // With failover off, every connect failure propagates to the caller.
            if (!ENABLE_CLUSTER_FAILOVER) {
                throw ie;
            }

            // There are only 3 legit error cases
            if (!(ie instanceof ConnectException) && 
	        !(ie instanceof NoRouteToHostException) && 
		!(ie instanceof SocketTimeoutException ) ) { 
	        throw ie;
            }

            // An unreachable, refused or timed-out member yields a DummySocket instead of an
            // exception.
            return new DummySocket();
        } 
    }

    protected static void log(String message)
    {
        System.err.println("<ORBSocketFactory> " + message);
    }

    private static boolean initializeEnableClusterFailOverProperty() {
        boolean enabled = true;
        try {
            // Only the exact text "true" enables failover. "TRUE" or "yes" disable it, and an
            // absent property enables it.
            enabled =
                System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME,
                    "true").equals("true");
        } catch (SecurityException se) {
            // Leave ENABLE_CLUSTER_FAILOVER set to true, which is the default.
        }
        return enabled;
    }
}
