/*
 * Gives static three-way comparisons that return -1, 0 or 1 for primitives and delegate to
 * compareTo for boxed numbers. Array versions compare element by element and fall back to
 * comparing lengths, so a shorter array that matches the start of a longer one sorts first.
 */
package sellatix.util;

public class ComparisonUtil {
  // booleans
  public static int compare(boolean a, boolean b) { return a == b ? 0 : (a ? 1 : -1); }

  // bytes
  public static int compare(byte a, byte b) {
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }
  
  // ints
  public static int compare(int a, int b) {
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }
  
  // longs
  public static int compare(long a, long b) {
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }

  // floats
  public static int compare(float a, float b) {
    // NaN is neither less than nor greater than any value, so a NaN on either side yields 0.
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }

  // doubles
  public static int compare(double a, double b) {
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }

  // integer objects
  public static int compare(Integer a, Integer b) {
    return a.compareTo(b);
  }
  
  // float objects
  public static int compare(Float a, Float b) {
    return a.compareTo(b);
  }
  
  // double objects
  public static int compare(Double a, Double b) {
    return a.compareTo(b);
  }

  // arrays of bytes
  public static int compare(byte[] a, byte[] b) {
    // A null array sorts before any non-null array, and two nulls are equal.
    if (a == null && b == null) return 0;
    else if (a == null) return -1;
    else if (b == null) return 1;
    int l = Math.min(a.length, b.length);
    for (int i = 0; i < l; i++) {
      int result = compare(a[i], b[i]);
      if (result != 0) return result;
    }
    // All shared elements matched, so length decides: {1,2} against {1,2,3} gives compare(2,3),
    // which is -1.
    return compare(a.length, b.length);
  }
  
  // arrays of ints
  public static int compare(int[] a, int[] b) {
    if (a == null && b == null) return 0;
    else if (a == null) return -1;
    else if (b == null) return 1;
    int l = Math.min(a.length, b.length);
    for (int i = 0; i < l; i++) {
      int result = compare(a[i], b[i]);
      if (result != 0) return result;
    }
    return compare(a.length, b.length);
  }
  
  // arrays of strings
  public static int compare(String[] a, String[] b) {
    for (int i=0; i<Math.min(a.length, b.length); i++) {
      // String.compareTo can return any magnitude, so this result is not limited to -1 or 1.
      int result = a[i].compareTo(b[i]);
      if (result != 0) return result;
    }
    return compare(a.length, b.length);
  }
}
