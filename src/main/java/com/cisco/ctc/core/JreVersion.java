package com.cisco.ctc.core;

import java.util.ArrayList;

/**
 * A JRE version such as 1.4, 1.5.0_22 or 17.0.15, compared number by number.
 */
public class JreVersion implements IJreVersion
{
    public static final JreVersion JRE_14 = new JreVersion("1.4");
    public static final JreVersion JRE_5 = new JreVersion("1.5");

    private final String version;
    private final int[] numbers;

    public JreVersion(String version) {
        this.version = version;
        this.numbers = parse(version);
    }

    public JreVersion(IJreVersion other) {this(other.toString());}

    /**
     * The numbers of a version text, split at '.', '_' and '-'; each part counts by its leading
     * digits. For example, "1.5.0_22" gives 1, 5, 0, 22.
     */
    public static int[] parse(String version) {
        ArrayList list = new ArrayList();
        String[] parts = version == null ? new String[0] : version.split("[._-]");
        for (int i = 0; i < parts.length; i++) {
            int n = 0;
            int j = 0;
            while (j < parts[i].length() && Character.isDigit(parts[i].charAt(j))) {
                n = n * 10 + (parts[i].charAt(j++) - '0');
            }
            list.add(new Integer(n));
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) list.get(i)).intValue();
        }
        return result;
    }

    /**
     * Missing numbers count as 0, so 1.5 equals 1.5.0.
     */
    public static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The other version is read through its text, so a proxy from another class loader compares
     * as well.
     */
    public int compareTo(Object o) {return compare(numbers, parse(o.toString()));}

    public boolean equals(Object o) {return (o instanceof IJreVersion) && compareTo(o) == 0;}

    public int hashCode() {return version == null ? 0 : version.hashCode();}

    public String toString() {return version;}
}
