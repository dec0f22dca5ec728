/*
 * Holds an immutable minimum, maximum and recommended JRE version, and classifies a given version
 * against that range.
 */
package com.cisco.ctc.core;

/**
 * JRE version requirements: minimum, maximum and recommended.
 * 
 */
public final class JreReqs implements IJreReqs
{
    /**
     * The only preset; with a maximum of 1.6, version 1.6 and anything later count as untested.
     */
    public static final JreReqs JRE_5_ONLY = new JreReqs(JreVersion.JRE_5, new JreVersion("1.6"), JreVersion.JRE_5);

    public static final JreReqs CURRENT = JRE_5_ONLY;

    public final JreVersion MINIMUM_VERSION;
    public final JreVersion MAXIMUM_VERSION;
    public final JreVersion RECOMMENDED_VERSION;
    
    public JreReqs(JreVersion min, JreVersion max, JreVersion rec) {
        this.MINIMUM_VERSION = min;
        this.MAXIMUM_VERSION = max;
        this.RECOMMENDED_VERSION = rec;
    }

    /**
     * Copies another IJreReqs by wrapping each of its versions in a new JreVersion.
     */
    public JreReqs(IJreReqs jreReqs) {this(new JreVersion(jreReqs.getMinimum()), new JreVersion(jreReqs.getMaximum()), new JreVersion(jreReqs.getRecommended()));}

    public IJreVersion getMinimum() {return MINIMUM_VERSION;}
    
    public IJreVersion getMaximum() {return MAXIMUM_VERSION;}

    public IJreVersion getRecommended() {return RECOMMENDED_VERSION;}

    // IJreReqs checks
    public boolean meetsReqs(IJreVersion ctcJavaVersion) {return (MINIMUM_VERSION.compareTo(ctcJavaVersion) <= 0);}
    /**
     * The maximum is exclusive: a version equal to it already counts as untested.
     */
    public boolean isUntested(IJreVersion ctcJavaVersion) {return (MAXIMUM_VERSION.compareTo(ctcJavaVersion) <= 0);}
    /**
     * True only for versions at or above the minimum and strictly below the maximum.
     */
    public boolean isTested(IJreVersion ctcJavaVersion) {return (meetsReqs(ctcJavaVersion) && !isUntested(ctcJavaVersion));}
    
    public String toString() {return "MIN="+MINIMUM_VERSION+" REC="+RECOMMENDED_VERSION+" MAX="+MAXIMUM_VERSION;}
}
