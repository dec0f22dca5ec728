/*
 * Keeps one process-wide, most-recently-used list of tunnel addresses and mirrors it into
 * preferences as numbered entries tunnel.0, tunnel.1 and so on, in list order. The list is read
 * once, when the single instance is built. setMruTunnel, and deleteTunnel with saveNow set,
 * rewrite every entry. lastKey records the highest index written or successfully loaded, so a save
 * can clear entries left over after the list shrinks.
 */
package com.cisco.sot;

import sellatix.util.Preferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class Tl1TunnelAddrBook {
    private static final String PREFS_PREFIX = "ctc.sotl1";
    private static final String PREFS_TUNNEL = "tunnel.";
    private LinkedList mrulist = new LinkedList();
    private static Tl1TunnelAddrBook _instance; //singleton
    /**
     * -1 means no entries; updated by load and save.
     */
    private int lastKey = -1;
    
    private Tl1TunnelAddrBook() {
        load();
    }
    
    public static synchronized Tl1TunnelAddrBook instance() {
        if(_instance == null)
            _instance = new Tl1TunnelAddrBook();
        return _instance;
    }
    
    public void setMruTunnel(Tl1TunnelAddr tunnel) {
        // Removing an equal entry first (same address and TID) keeps a single copy, now moved to
        // the front.
        deleteTunnel(tunnel, false);
        mrulist.addFirst(tunnel);
        save();
    }
    
    public Tl1TunnelAddr[] getTunnels() {
        return(Tl1TunnelAddr[])mrulist.toArray(new Tl1TunnelAddr[0]);
    }
    
    /**
     * Keeps each host's first appearance, so hosts come out in most-recent-first order.
     */
    public String[] getUniqueGneHosts() {
        LinkedList hosts = new LinkedList();
        HashSet uniquer = new HashSet();
        for(Iterator i = mrulist.iterator(); i.hasNext(); ) {
            String host = ((Tl1TunnelAddr)i.next()).host;
            if(!uniquer.contains(host)) {
                hosts.addLast(host);
                uniquer.add(host);
            }
        }
        return(String[])hosts.toArray(new String[0]);
    }
    
    /**
     * Removes only the first equal entry; with saveNow false nothing is written.
     */
    public void deleteTunnel(Tl1TunnelAddr tunnel, boolean saveNow) {
        for(Iterator i = mrulist.iterator(); i.hasNext(); ) {
            Tl1TunnelAddr addr = (Tl1TunnelAddr)i.next();
            if(addr.equals(tunnel)) {
                i.remove();
                if(saveNow) {
                    save();
                }
                break;
            }
        }
    }
    
    public Tl1TunnelAddr[] getTunnelFromGneHost(String hostname) {
        LinkedList filtered = new LinkedList();
        for(Iterator i = mrulist.iterator(); i.hasNext(); ) {
            Tl1TunnelAddr addr = (Tl1TunnelAddr)i.next();
            // Compares the stored host text exactly, not the resolved address.
            if(addr.host.equals(hostname)) {
                filtered.add(addr);
            }
        }
        return(Tl1TunnelAddr[])filtered.toArray(new Tl1TunnelAddr[0]);
    }
    
    private void save() {
        Preferences prefs = Preferences.instance();
        int idx = 0;
        for(Iterator i = this.mrulist.iterator(); i.hasNext(); idx++) {
            Tl1TunnelAddr addr = (Tl1TunnelAddr)i.next();
            prefs.setProperty(PREFS_PREFIX, PREFS_TUNNEL + idx, addr.getPersistedValue());
        }
        // If the list shrank from five entries to three, this removes tunnel.3 and tunnel.4.
        for(; idx <= lastKey; idx++) {//get any remaining stale data
            prefs.removeProperty(PREFS_PREFIX, PREFS_TUNNEL + idx);
        }
        lastKey = mrulist.size() - 1;
        try {
            // A failure to store leaves the in-memory list unchanged and is not reported to the
            // caller.
            prefs.store();
        } catch(IOException e){
        }
    }
    
    private void load() {
        Preferences prefs = Preferences.instance();
        String val;
        int idx = 0;
        // Reads consecutive indices until the first missing key, so entries after a gap are never
        // loaded; entries that fail to parse are skipped but the scan continues.
        while(true) {
            val = prefs.getProperty(PREFS_PREFIX, PREFS_TUNNEL + idx, null);
            if(val != null) {
                try {
                    Tl1TunnelAddr tunnel = new Tl1TunnelAddr(val);
                    mrulist.addLast(tunnel);
                    lastKey = idx;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else
                break;
            
            idx++;
        }
    }
}
