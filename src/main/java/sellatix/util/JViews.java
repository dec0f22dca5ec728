package sellatix.util;

public class JViews implements IThirdPartyJar
{
   /**
    * Constructor.
    */

   public JViews()
   {
   }

   /**
    * Get the base filename needed for loading this interface.
    *
    * @return The base filename without the version or .jar suffix.
    */

   public String getFileName()
   {
      return ("jviews");
   }

   /**
    * Get the version string used for building the filename.
    *
    * @return The version of the JAR.
    *
    * @see    #getFileName()
    */

   public String getVersion()
   {
      // Versions are only compared with equals(), so this exact text, underscores included, must
      // match.
      return ("6_5_1");
   }
}
