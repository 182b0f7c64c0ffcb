/*
 * Converts ClusterComponent structs to and from CORBA streams and Any values, and builds the CORBA
 * TypeCode that describes the struct. write and read handle six fields in one fixed order:
 * algorithm, idempotent, stickToFirstServer, jndiName, replicas, version. That order is the
 * marshalled layout, so the two methods must change together and stay in step with the members
 * listed in type. insert and extract go through the same methods, and type caches its TypeCode in
 * static fields shared by all callers.
 */
package weblogic.corba.client.cluster;

public abstract class ClusterComponentHelper
{
  private static String  _id = "IDL:weblogic/corba/client/cluster/ClusterComponent:1.0";

  public static void insert (org.omg.CORBA.Any a, weblogic.corba.client.cluster.ClusterComponent that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    // The Any's type is set before read_value so the bytes are decoded against the
    // ClusterComponent TypeCode; insert stores the struct by writing it out and reading it back
    // into the Any.
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static weblogic.corba.client.cluster.ClusterComponent extract (org.omg.CORBA.Any a)
  {
    // Assumes the Any already holds a ClusterComponent; its stream is read in the same field order
    // that write uses.
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Builds the TypeCode on first use and then returns the cached one; the method lock and the
   * second null check inside the TypeCode.class block stop two threads from building it twice.
   */
  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          // __active is true only while the members are being built, so a nested call made during
          // that build gets a recursive TypeCode referring to _id instead of starting a second
          // build.
          if (__active)
          {
            return org.omg.CORBA.ORB.init().create_recursive_tc ( _id);
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [6];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // A bound of 0 makes the IDL string unbounded.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "algorithm",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean);
          _members0[1] = new org.omg.CORBA.StructMember (
            "idempotent",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean);
          _members0[2] = new org.omg.CORBA.StructMember (
            "stickToFirstServer",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[3] = new org.omg.CORBA.StructMember (
            "jndiName",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ObjectHelper.type();
          // Member 4 is an unbounded sequence of object references, wrapped as the alias
          // ReplicaSeq under ReplicaSeqHelper's repository id.
          _tcOf_members0 = org.omg.CORBA.ORB.init().create_sequence_tc(0, _tcOf_members0);
          _tcOf_members0 = org.omg.CORBA.ORB.init().create_alias_tc(weblogic.corba.client.cluster.ReplicaSeqHelper.id(), "ReplicaSeq", _tcOf_members0);
          _members0[4] = new org.omg.CORBA.StructMember (
            "replicas",
            _tcOf_members0,
            null);
          // version is an IDL long long, a 64-bit signed integer.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_longlong);
          _members0[5] = new org.omg.CORBA.StructMember (
            "version",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (id (), "ClusterComponent", _members0);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static weblogic.corba.client.cluster.ClusterComponent read (org.omg.CORBA.portable.InputStream istream)
  {
    weblogic.corba.client.cluster.ClusterComponent value = new weblogic.corba.client.cluster.ClusterComponent ();
    value.algorithm = istream.read_string ();
    value.idempotent = istream.read_boolean ();
    value.stickToFirstServer = istream.read_boolean ();
    value.jndiName = istream.read_string ();
    // The replica sequence is read by ReplicaSeqHelper between jndiName and version, matching
    // where write places it.
    value.replicas = weblogic.corba.client.cluster.ReplicaSeqHelper.read (istream);
    value.version = istream.read_longlong ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, weblogic.corba.client.cluster.ClusterComponent value)
  {
    ostream.write_string (value.algorithm);
    ostream.write_boolean (value.idempotent);
    ostream.write_boolean (value.stickToFirstServer);
    ostream.write_string (value.jndiName);
    weblogic.corba.client.cluster.ReplicaSeqHelper.write (ostream, value.replicas);
    ostream.write_longlong (value.version);
  }

}
