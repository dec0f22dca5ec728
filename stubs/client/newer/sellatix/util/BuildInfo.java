// Stand-in for the build information of a NET jar newer than the IF jar beside it (an IF/NET
// pair that does not match).
package sellatix.util;

public class BuildInfo {
    public static String version = "09.30-001";
    public static String date = "2027-03-01";
}
