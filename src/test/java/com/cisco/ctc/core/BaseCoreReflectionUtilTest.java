package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reflection across the class loaders of the launcher and of the download areas' launcher jars. */
public class BaseCoreReflectionUtilTest {
    public interface CharAt {
        char charAt(int index);
    }

    @Test(expected = NoSuchFieldException.class)
    public void readingAFieldNoClassDeclaresThrowsNoSuchField() throws Exception {
        BaseCoreReflectionUtil.getInstanceFieldValue(new StringBuffer("abc"), "noSuchField");
    }

    @Test
    public void aStraightProxyPassesAnIntParameter() {
        CharAt proxy = (CharAt) StraightProxy.newInstance("abc", null, null, new Class[] { CharAt.class });
        assertEquals('b', proxy.charAt(1));
    }
}
