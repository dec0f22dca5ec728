package sellatix.util;

/**
 * Container for third party jar files searched when running CTC.  When the
 * third party JAR file needs to be loaded into the classpath for the specific
 * NE types, the filename is needed to build the full name of the package
 * JAR.<br>
 * <br>
 * The filename should not include the suffix <code>".jar"</code>.  The
 * version may consist of a number, character, any combination of periods,
 * dashes, and underscores.  No numeric test will ever be run on these
 * versions although they can be compared via the <code>equals()</code>
 * method.
 */

public interface IThirdPartyJar
{
   /**
    * Get the base filename needed for loading this interface.
    *
    * @return The base filename without the version or .jar suffix.
    */

   public String getFileName();

   /**
    * Get the version string used for building the filename.
    *
    * @return The version of the JAR.
    *
    * @see    #getFileName()
    */

   public String getVersion();
}
