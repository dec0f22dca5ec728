// Stand-in for the build information of the client's IF jar (the interfaces the NET jar runs on).
package sellatix.util;

public class BuildInfo {
    public static String version = "09.20-005";
    public static String date = "2026-12-17";
}
