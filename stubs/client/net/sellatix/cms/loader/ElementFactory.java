// Stand-in for the client's ElementFactory in the NET jar: keeps what the launcher hands it.
package sellatix.cms.loader;

import sellatix.launcher.CmsClassLoader;

public class ElementFactory
{
    static String baseUrl;
    static CmsClassLoader parent;

    public static void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    public static void setParent(CmsClassLoader cl)
    {
        parent = cl;
    }
}
