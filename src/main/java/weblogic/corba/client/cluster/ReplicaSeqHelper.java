/*
 * Marshals an array of object references as a CORBA long count followed by each reference through
 * ObjectHelper, and reads them back in the same order; two replicas go out as 2, then two
 * references.
 */
package weblogic.corba.client.cluster;

/**
 * Marshals ReplicaSeq, the unbounded sequence of replica object references.
 */
public abstract class ReplicaSeqHelper
{
  private static String  _id = "IDL:weblogic/corba/client/cluster/ReplicaSeq:1.0";

  public static String id ()
  {
    return _id;
  }

  public static org.omg.CORBA.Object[] read (org.omg.CORBA.portable.InputStream istream)
  {
    // A negative count read here throws NegativeArraySizeException.
    org.omg.CORBA.Object value[] = new org.omg.CORBA.Object[istream.read_long ()];
    for (int _o0 = 0;_o0 < value.length; ++_o0)
      value[_o0] = org.omg.CORBA.ObjectHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.CORBA.Object[] value)
  {
    ostream.write_long (value.length);
    for (int _i0 = 0;_i0 < value.length; ++_i0)
      org.omg.CORBA.ObjectHelper.write (ostream, value[_i0]);
  }

}
