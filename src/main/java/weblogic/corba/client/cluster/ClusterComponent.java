package weblogic.corba.client.cluster;

/**
 * The cluster component of an IOR, as ClusterComponentHelper marshals it.
 */
public final class ClusterComponent
{
  /**
   * The tests check six struct members, one for each field here.
   */
  public String algorithm = null;
  public boolean idempotent = false;
  public boolean stickToFirstServer = false;
  public String jndiName = null;
  public org.omg.CORBA.Object[] replicas = null;
  public long version = 0;
}
