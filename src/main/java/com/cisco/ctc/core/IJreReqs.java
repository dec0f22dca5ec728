package com.cisco.ctc.core;

/**
 * JRE version requirements: minimum, maximum and recommended.
 */
public interface IJreReqs {
    IJreVersion getMinimum();

    IJreVersion getMaximum();

    IJreVersion getRecommended();

    boolean meetsReqs(IJreVersion ctcJavaVersion);

    boolean isUntested(IJreVersion ctcJavaVersion);

    boolean isTested(IJreVersion ctcJavaVersion);
}
