package sellatix.util;

/**
 * The version and date of this build, in the element's getSwVersion form.
 */
public class BuildInfo {
    public static String version = "09.20-005";
    public static String date = "2026-12-17";
}
