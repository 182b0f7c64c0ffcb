package weblogic.corba.j2ee.naming;

import org.omg.CORBA.ORB;

/**
Reads the settings an ORB was configured with.
*/
public class ORBHelper
{
    /**
     * One shared instance; it holds no state.
     */
    private static final ORBHelper singleton = new ORBHelper();

    public static ORBHelper getORBHelper()
    {
        return singleton;
    }

    /**
    The longest wait on a socket that the ORB allows, in milliseconds
    (com.sun.CORBA.transport.ORBTCPReadTimeouts).
    */
    public int getORBTimeout(ORB orb)
    {
        // Throws ClassCastException unless orb is the JDK's com.sun.corba ORB.
        return ((com.sun.corba.se.spi.orb.ORB) orb).getORBData().getTransportTCPReadTimeouts().get_max_time_to_wait();
    }
}
