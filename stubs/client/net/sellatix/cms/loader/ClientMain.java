// Stand-in for the client's main class (the NET jar's Main-Class): tells that it ran, from where,
// with which arguments and class loaders, what the launcher handed ElementFactory, and whether the
// ORB jar is on the system class path.
package sellatix.cms.loader;

import java.util.Arrays;

public class ClientMain
{
    public static void main(String[] args)
    {
        ClassLoader cl = ClientMain.class.getClassLoader();
        System.out.println("NET client ran from " + ClientMain.class.getProtectionDomain().getCodeSource().getLocation());
        System.out.println("arguments: " + Arrays.asList(args));
        System.out.println("class loader: " + cl);
        System.out.println("parent loader: " + cl.getParent());
        System.out.println("ElementFactory baseUrl=" + ElementFactory.baseUrl + " parent=" + ElementFactory.parent);
        System.out.println("ORB on the system class path: " + ClassLoader.getSystemResource("sellatix/util/ORBBuildInfo.class"));
    }
}
