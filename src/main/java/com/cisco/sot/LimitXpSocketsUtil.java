/*
 * Keeps process-wide counters that throttle socket connects, in one of two modes chosen by a
 * preference. In total mode, at most MAX_DISTINCT_ADDR_CONNECTS connects may be in flight at once.
 * In distinct-address mode, that value instead caps how many different addresses have connects in
 * flight, and further connects to an address already counted go ahead without waiting. All
 * counters and the map are guarded by the map's lock, and waiting threads block on that same lock
 * until a release wakes them. Debug keeps timing and count statistics for the diagnostic dump.
 */
package com.cisco.sot;

import sellatix.util.CtcRuntime;
import sellatix.util.IDebugDiag;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;

public class LimitXpSocketsUtil
{
	/**
	 * Mutable per-address count kept in the map, so acquire and release can change it in place
	 * under the map lock.
	 */
	public static class IntHolder { public int value; public IntHolder( final int value ) { this.value = value; }} // HashMap.put() needs object

    private static final Preferences prefs = Preferences.instance();
    /**
     * Default of 10; in total mode it caps in-flight connects, and in distinct mode it caps the
     * number of addresses with connects in flight.
     */
    private static final int MAX_DISTINCT_ADDR_CONNECTS = prefs.getInt( "ctc", "xp.socketlimit.size", 10 );
    private static final boolean forceLimit = prefs.getBoolean( "ctc", "xp.socketlimit", false );
    /**
     * Defaults to true, which selects total mode in both acquire and release.
     */
    private static final boolean totalLimit = prefs.getBoolean( "ctc", "xp.socketlimit.total", true );

    // all access must be synchronized on hashmap!
    private static HashMap map = new HashMap();

    public static class Debug extends KDebug implements IDebugDiag {
    	private long numIOExceptions, numWaits;
    	private long numSamples, sumWait, maxWait, sumConnect, maxConnect;
    	
        public Debug(final String moduleName) {
            super(moduleName);
        }
        
        /**
         * Not synchronized itself; its callers here invoke it while holding the map lock.
         */
        void incrementNumWaits() {
        	++numWaits;
        }
        
        /**
         * Failed connects only bump the failure count. Successful ones add timings, e.g. start
         * 1000, acquired 1250, end 1400 gives a wait of 250 ms and a connect of 400 ms, which
         * includes the wait.
         */
        synchronized void reportElapsedTimes( final IOException e, long connectStartTime, long passedAcquiredTime, long connectEndTime ) {
        	if ( e != null ) {
        		++numIOExceptions;
        	}
        	else {
        		++numSamples;
        		
        		final long waitDelta = passedAcquiredTime - connectStartTime;
        		final long connectDelta = connectEndTime - connectStartTime;
        		sumWait += waitDelta;
        		if ( waitDelta > maxWait ) {
        			maxWait = waitDelta;
        		}
        		sumConnect += connectDelta;
        		if ( connectDelta > maxConnect ) {
        			maxConnect = connectDelta;
        		}
        	}
        }
        
        /**
         * Prints everything under the map lock so the counters stay consistent with each other;
         * map entries exist only from distinct-address mode, so in total mode the printed sum is
         * 0.
         */
        public final void dumpDiag() {
        	int total = 0;
        	synchronized( map ) {
            	println( "count size: " + MAX_DISTINCT_ADDR_CONNECTS );
            	println( "force limit: " + forceLimit );
            	println( "total limit (approach): " + totalLimit );
        		println( "total # of IOExceptions: " + numIOExceptions );
        		println( "total # of requests: " + numRequests );
        		println( "total # of requests that had a wait: " + numWaits );
        		if ( numTotal > 0 ) {
        			println( "total # of outstanding requests: " + numTotal );
        		}
        		println( "max total # of outstanding requests: " + maxNumTotal );
    	    	// Guards against dividing by zero before any successful sample.
    	    	if ( numSamples > 0 ) {
            		println( "avg. wait time msecs: " + (sumWait / numSamples) );
    	    	}
        		println( "max wait time msecs: " + maxWait );
    	    	if ( numSamples > 0 ) {
            		println( "avg. total connect time msecs: " + (sumConnect / numSamples) );
    	    	}
        		println( "max total connect time msecs: " + maxConnect );
            	println( "unique addr. request map dump:" );
            	for ( Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
            		final Object key = iter.next();
            		final IntHolder holder = (IntHolder) map.get( key );
            		total += holder.value;
            		if ( holder.value > 0 ) {
                		println( "  " + key + " - " + holder.value );
            		}
            	}
        	}
        	println( "total # connect requests:" + total );
        }
    }
    
    static Debug db = new Debug("LimitXpSocketsUtil");

    /**
     * Number of addresses whose count is above zero, used only in distinct-address mode.
     */
    private static int numDistinct = 0;

    // numRequests and maxNumTotal are for stats only
    private static int numRequests = 0;
    /**
     * Connects currently between acquire and release in total mode.
     */
    private static int numTotal = 0;
    private static int maxNumTotal = 0;
    
    //
    // Limiting applies on Windows XP, or anywhere when forced by preference.
    //
    public static boolean isNeededForThisOs() {
        return ( CtcRuntime.isWindowsXp || forceLimit );
    }
    
    /**
     * Throws ClassCastException if the address is not an InetSocketAddress.
     */
    private static String noHost( final SocketAddress address ) {
        return noHost( ((InetSocketAddress) address).toString() );
    }
    
    private static String noHost( final String s ) {
        // Keeps the text after the first '/', so a "name/ip:port" form becomes "ip:port"; text
        // without a slash is returned unchanged.
        final int index = s.indexOf( '/' );
        final String result;
        if ( index >= 0 ) {
            result = s.substring( index + 1 );
        }
        else {
            result = s;
        }
        return result;
    }
    
    public static IntHolder acquireConnectResource( final SocketAddress address, final int tomsecs ) throws IOException {
        return ( totalLimit ? _acquireConnectResourceTotal( address, tomsecs ) : _acquireConnectResource( address, tomsecs ) );
    }
    
    private static IntHolder _acquireConnectResourceTotal( final SocketAddress address, final int tomsecs ) throws IOException {
        final int tosecs = tomsecs / 1000; // for debugging
        
        int count = 0;
        boolean waited = false;
        long begintMsecs = 0;
        
        if ( db.isFinestEnabled() ) {
            db.finest( noHost( address ) + " starting to acquire w/ TO " + tosecs + " secs" );
        }
        
        synchronized( map ) {
            ++numRequests;
            // Rechecked after every wake, since another thread may take the freed slot first.
            while ( numTotal >= MAX_DISTINCT_ADDR_CONNECTS ) {
                try {
                    if ( !waited ) {
                        begintMsecs = System.currentTimeMillis();
                        db.incrementNumWaits();
                        waited = true; // only if you actually wait
                    }
                    
                    // Releases the map lock while waiting, so releasing threads can get in.
                    map.wait(); // no cpu used - so, no busy waiting
                }
                catch ( InterruptedException e ) {
                    // The interrupt becomes an IOException thrown before numTotal is incremented,
                    // so the caller must not release.
                    final IOException ioe = new IOException( "got interrupted exception in acquireConnectResource()" );
                    ioe.initCause( e );
                    throw ioe;
                }
            }
            count = ++numTotal;
            if ( numTotal > maxNumTotal ) {
                maxNumTotal = numTotal;
            }
        }
        
        // Stays 0 when the thread never waited, and then it is not logged.
        long endtMsecs = ( begintMsecs == 0 ) ? 0 : System.currentTimeMillis();
        
        if ( db.isFinestEnabled() ) {
            db.finest( noHost( address ) + (waited ? " WAITED " + (endtMsecs - begintMsecs) + " msecs to " : "") + " acquire w/ TO " + tosecs + " secs: # outstanding requests: " + count );
        }
        
        // Total mode needs no per-address holder, and the matching release ignores the holder it
        // is given.
        return null;
    }
        
    private static IntHolder _acquireConnectResource( final SocketAddress address, final int tomsecs ) throws IOException {
        
        // Keyed by InetAddress only, so connects to different ports on the same host share one
        // count.
        final InetAddress addr = ((InetSocketAddress) address).getAddress();
        int count = 0;
        final int tosecs = tomsecs / 1000; // for debugging
        
        if ( db.isFinestEnabled() ) {
            db.finest( noHost( address ) + "acquire w/ TO " + tosecs + " secs: # distinct addr. oustanding requests: " + numDistinct );
        }
        IntHolder value = null;
        synchronized( map ) {
            ++numRequests;
            value = (IntHolder) map.get( addr );
            if ( value == null ) {
                value = new IntHolder( 0 );
                map.put( addr, value );
            }
            else {
                count = value.value;
            }
            boolean waited = false;
            // Only an address with nothing in flight would add to numDistinct, so only such an
            // address has to wait for a free distinct slot.
            if ( (count == 0) && ( numDistinct >= MAX_DISTINCT_ADDR_CONNECTS) ) {
                if ( db.on ) {
                    db.println( "(wait) # distinct: " + numDistinct );
                }
                waited = true;
                db.incrementNumWaits();
                do {
                    try {
                        map.wait();
                    }
                    catch ( InterruptedException e ) {
                        final IOException ioe = new IOException( "got interrupted exception in acquireConnectResource()" );
                        ioe.initCause( e );
                        throw ioe;
                    }
                    if ( db.isFinerEnabled() ) {
                        db.println( "(awake)" );
                    }
                    // another connect to this address may have been counted while this one waited
                    count = value.value;
                } while ( (count == 0) && ( numDistinct >= MAX_DISTINCT_ADDR_CONNECTS) );
                // Logs after the wait ends; still inside the map lock.
                if ( db.on ) {
                    db.println( noHost( address ) + (waited ? " WAITED " : "") + " connecting w/ TO " + tosecs + " secs: # distinct addr. oustanding requests: " + numDistinct );
                }
            }
            
            // The first outstanding connect for an address raises the distinct count, and later
            // ones only raise that address's count.
            if ( count == 0 ) {
                ++numDistinct;
            }
            count += 1;
            value.value = count;
        }
        // The caller passes this holder back to release so the same count is decremented.
        return value;
    }
    
    public static void releaseConnectResource( final IntHolder holder, final SocketAddress address, final int tomsecs ) {
        if ( totalLimit ) {
            _releaseConnectResourceTotal( holder, address, tomsecs );
        }
        else {
            _releaseConnectResource( holder, address, tomsecs );
        }
    }
    
    public static void _releaseConnectResourceTotal( final IntHolder holder, final SocketAddress address, final int tomsecs ) {
        
        final int tosecs = tomsecs / 1000; // for debugging
        int count = 0;
        
        synchronized( map ) {
            // Decrementing frees exactly one slot, so waking one waiter is enough.
            count = --numTotal; // if this called with no call to acquire, so be it
            map.notify(); // no cpu or cont. switching used unless another thread is waiting ...
        }
        
        if ( db.isFinestEnabled() ) {
            db.finest( noHost( address ) + " release w/ TO " + tosecs + " secs: # outstanding requests " + count );
        }
    }
    
    public static void _releaseConnectResource( final IntHolder holder, final SocketAddress address, final int tomsecs ) {
        final int tosecs = tomsecs / 1000; // for debugging
        
        if ( db.isFinestEnabled() ) {
            db.finest( noHost( address ) + "release w/ TO " + tosecs + " secs: # distinct addr. outstanding requests (total - addr. in question): " + numDistinct + " - " + holder.value );
        }

        // Entries are never removed; an address that drops to 0 keeps its holder for reuse by the
        // next acquire.
        synchronized( map ) {
            int count = holder.value;
            count -= 1;
            holder.value = count;
            // The address's last outstanding connect finished, so one distinct slot opens.
            if ( count <= 0 ) {
                --numDistinct; // if this called with no call to acquire, so be it
                if ( numDistinct < MAX_DISTINCT_ADDR_CONNECTS ) {
                    if ( db.on ) {
                        db.println( "(notify) # distinct now: " + numDistinct );
                    }
                    // Wakes one waiter, which rechecks its own loop condition before proceeding.
                    map.notify(); // no cpu or cont. switching used unless another thread is waiting ...
                }
            }
        }
    }
}
