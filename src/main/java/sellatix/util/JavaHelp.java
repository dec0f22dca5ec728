package sellatix.util;

public class JavaHelp implements IThirdPartyJar
{
   /**
    * Constructor.
    */

   public JavaHelp()
   {
   }

   /**
    * Get the base filename needed for loading this interface.
    *
    * @return The base filename without the version or .jar suffix.
    */

   public String getFileName()
   {
      return ("jhall");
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
      return ("2_0_0_1");
   }
}
