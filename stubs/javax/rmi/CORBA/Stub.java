/*
 * Stands in for javax.rmi.CORBA.Stub of the JDKs before 11, which no JDK 17 module holds: JacORB
 * 2.3.1's object references (org.jacorb.orb.Reference) extend it, so the example ORB needs it.
 * The one a registry serves (glassfish-corba-omgapi) loads its delegate from that other ORB.
 */
package javax.rmi.CORBA;

public abstract class Stub extends org.omg.CORBA_2_3.portable.ObjectImpl implements java.io.Serializable {
}
