/*
 * Models named log severities backed by integers, with higher values meaning more severe, from ALL
 * at Integer.MIN_VALUE to OFF at Integer.MAX_VALUE. The constructor adds every level to a shared
 * list, which parse() scans by name.
 */
package sellatix.util;

import java.util.ArrayList;
import java.util.Locale;

public class LogLevel {
/** All created levels, used by parse() */
private static ArrayList allLevels = new ArrayList();

/** Frequently NEEDED values/objects that must be initialized in advance */
public static final LogLevel
  OFF     = new LogLevel("OFF",     Integer.MAX_VALUE),
  SEVERE  = new LogLevel("SEVERE",  1000),
  WARNING = new LogLevel("WARNING", 900),
  INFO    = new LogLevel("INFO",    800),
  CONFIG  = new LogLevel("CONFIG",  700),
  FINE    = new LogLevel("FINE",    500),
  FINER   = new LogLevel("FINER",   400),
  FINEST  = new LogLevel("FINEST",  300),
  ALL     = new LogLevel("ALL",     Integer.MIN_VALUE);

/** Data representation */
protected final int myLogLevel;
protected final String myName;

/**
* Basic constructor.
* @param aName name of the level
* @param anIntLevel integer value of the level
*/
protected LogLevel(String aName, int anIntLevel) {
  myName = aName;
  myLogLevel = anIntLevel;
  // Registration is synchronized on the class so that levels created concurrently do not corrupt
  // the shared list.
  synchronized(LogLevel.class) {allLevels.add(this);}
}

/**
 * Equality uses only the integer value, so any level built with 800 equals INFO, whatever its
 * name.
 */
public boolean equals(final Object o) {
  if (o instanceof LogLevel) {
	final LogLevel lev = (LogLevel)o;
    return (myLogLevel == lev.intValue());
  }
  return false;
}
final
public int intValue() {
    return (myLogLevel);
}

public int hashCode() {
    return (myLogLevel);
}

public String toString() {
    return (myName);
}

/**
 * The name is matched ignoring case, so "warning" returns WARNING. The first registered match
 * wins, a name with no match throws, and a null name fails at length().
 */
public static LogLevel parse(String aLevel) throws IllegalArgumentException {
    final int sz = aLevel.length();
    for (int i=0; i < allLevels.size(); ++i) {
        final LogLevel lev = (LogLevel)allLevels.get(i);
        if (aLevel.toLowerCase(Locale.ENGLISH).equals(lev.myName.toLowerCase(Locale.ENGLISH))) return lev;
    }
    throw new IllegalArgumentException("Bad log level \"" + aLevel + "\"");
}
}
