package sellatix.util;

import java.io.File;

/**
 * Class that holds the information after a jar has been deleted.
 */

public class JarFileDeleteEvent
{
   /** Package type whose JAR was deleted */
   private String jarType;

   /** Version of JAR deleted */
   private String version;

   /** NE type (if applicable) whose JAR was deleted */
   private String neType;

   /** File reference of JAR deleted */
   private File jarFile;

   /**
    * Create a new instance of this jar file delete event.
    *
    * @param jarType   Package type whose JAR was deleted.
    *
    * @param version   The releasefile version of the package.
    *
    * @param neType    The NE type associated with this package. May be null if not applicable
    *
    * @param jarFile   The file of the JAR.
    */

   public JarFileDeleteEvent(String jarType, String version, String neType, File jarFile)
   {
      // No argument is checked, and any of them may be null. The fields are set only here and have
      // no setters, so the event never changes after construction.
      this.jarType = jarType;
      this.version = version;
      this.neType = neType;
      this.jarFile = jarFile;
   }

   /**
    * Get the package type associated with this jar file delete event.
    *
    * @return   The package type whose JAR was deleted.
    *
    * @see    #getVersion
    * @see    #getNeType
    * @see    #getJarFile
    */

   public String getJarType()
   {
      return(jarType);
   }

   /**
    * Get the version of the JAR file from this event.
    *
    * @return  The version of the deleted JAR file's package.
    *
    * @see    #getJarType
    * @see    #getNeType
    * @see    #getJarFile
    */

   public String getVersion()
   {
      return(version);
   }

   /**
    * Get the NE type associated with this jar file delete event.
    *
    * @return   The NE type, or null if not applicable.
    *
    * @see    #getJarType
    * @see    #getVersion
    * @see    #getJarFile
    */

   public String getNeType()
   {
      return(neType);
   }

   /**
    * Get the file of the JAR file deleted.
    *
    * @return File reference of the JAR file
    *
    * @see    #getJarType
    * @see    #getVersion
    * @see    #getNeType
    */

   public File getJarFile()
   {
      return(jarFile);
   }

   /**
    * Returns a string representation of this object.
    *
    * @return A string representation of this event in the form [package type]-[ne type]-[version].
    */

   public String toString()
   {
      // Null fields print as "null". For example, jarType "pkg", neType null and version "2" give
      // "pkg-null-2". The order is type, NE type, version, which differs from the constructor's
      // argument order.
      StringBuffer sb = new StringBuffer();

      sb.append(jarType);
      sb.append("-");
      sb.append(neType);
      sb.append("-");
      sb.append(version);

      return(sb.toString());
   }
}
