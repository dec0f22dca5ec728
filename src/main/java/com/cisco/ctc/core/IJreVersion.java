package com.cisco.ctc.core;

/**
 * A JRE version. Versions compare by their text, so one from another class loader compares too.
 */
public interface IJreVersion extends Comparable {
}
