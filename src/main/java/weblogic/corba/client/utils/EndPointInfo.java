package weblogic.corba.client.utils;

import com.sun.corba.se.impl.legacy.connection.EndPointInfoImpl;

/**
The host, port and type of an end point that ORBSocketFactory connects to.
*/
public class EndPointInfo extends EndPointInfoImpl
{
    public EndPointInfo(String host, int port, String type)
    {
        // The superclass takes the same values in reverse order: type, port, host.
        super(type, port, host);
    }
}
