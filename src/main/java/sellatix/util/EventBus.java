package sellatix.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * EventBus is a mechanism to post events independently of the behaviours of the event object source
 * and observers. EventBus allows to post by events specifying a source object and event object.
 * These objects are typically associated with objects and events of interest to observers.
 * <p>
 * The EventBus methods addObserver and deleteObserver are analogous to those in the Observable
 * class. Observers are associated with source objects.
 * <p>
 * The notifyEvent method accepts a source object and event object. Observers of that source are
 * notified by the EventBus.
 * 
 * @see BusEvent
 */
public class EventBus extends Observable {
  // Singleton instance
  private static EventBus instance = null;

  // Debugger
  private KDebug dbg = new EventBusDebug();

  // HashMap maps source to Set of observers
  private Map map = Collections.synchronizedMap(new HashMap());

  // Accessor to the singleton instance of the EventBus
  public static synchronized EventBus instance() {
    // Created on first use. The method is synchronized so concurrent first calls share one bus.
    if (instance == null)
      instance = new EventBus();
    return instance;
  }

  // Constructor
  private EventBus() {}

  /**
   * Adds an observer to receive all events associated with the specified source.
   * 
   * @param observer to add to the list
   * @param source to listen to
   */
  public void addObserver(Observer observer, Object source) {
    if (dbg.isFinestEnabled()) {
      dbg.println("addObserver observer=" + observer + ", source=" + source);
    }
    // A set is created for a source's first observer. Sources are matched by equals and hashCode,
    // and adding the same observer twice keeps one entry. The map's lock keeps the lookup, the
    // new set and the add together against other adds and removes.
    synchronized (map) {
      Set setObservers = (Set) map.get(source);
      if (setObservers == null) {
        setObservers = Collections.synchronizedSet(new HashSet());
        map.put(source, setObservers);
      }
      setObservers.add(observer);
    }
  }

  /**
   * Deletes an observer for all events from the specified source.
   * 
   * @param observer to remove from the list
   * @param source to remove from the list
   */
  public void deleteObserver(Observer observer, Object source) {
    if (dbg.isFinestEnabled()) {
      dbg.println("deleteObserver observer=" + observer + ", source=" + source);
    }
    synchronized (map) {
      Set setObservers = (Set) map.get(source);
      if (setObservers != null) {
        setObservers.remove(observer);

        // Get rid of the set if the last observer was removed
        if (setObservers.isEmpty()) {
          // Empty sets are dropped, so the map holds only sources that have observers.
          map.remove(source);
        }
      }
    }
  }

  /**
   * Deletes an observer for all events from all sources.
   * 
   * @param observer to remove from the list
   */
  public void deleteObserver(Observer observer) {
    if (dbg.isFinestEnabled()) {
      dbg.println("deleteObserver observer=" + observer + " source=all");
    }
    synchronized (map) {
      // Keys are copied because deleteObserver(observer, source) can remove entries during the
      // loop.
      Object[] sources = map.keySet().toArray();
      for (int i = 0; i < sources.length; i++) {
        deleteObserver(observer, sources[i]);
      }
    }
  }

  /**
   * Notify all observers that will be interested in a specified source and event.
   * 
   * @param source of the event
   * @param event being notified
   */
  public void notifyEvent(Object source, Object event) {
    if (dbg.isFinestEnabled()) {
      dbg.println("notifyObservers source=" + source + ", event=" + event);
    }
    // Copy the list of observers to avoid concurrent access to the list
    Set setObservers = (Set) map.get(source);
    if (setObservers != null) {
      Set copy;
      synchronized (setObservers) {
        // The copy is taken under the set's lock, and observers are called without it. An observer
        // can add or remove observers during update, and the change applies from the next event.
        copy = new HashSet(setObservers);
      }
      // Notify all observers
      Observer observer;
      BusEvent be = new BusEvent(source, event);
      // Notification order is unspecified because the copy is a HashSet.
      for (Iterator i = copy.iterator(); i.hasNext();) {
        observer = (Observer) i.next();
        if (dbg.isFinestEnabled()) {
          dbg.println("notifying observer=" + observer);
        }
        try {
          observer.update(this, be);
        } catch (Exception e) {
          // A failing observer is logged and the remaining observers are still notified.
          KDebug.printStackTrace(e);
        }
      }
    }
  }

  //////////////// DEBUG CLASS ////////////////

  public class EventBusDebug extends KDebug {
    EventBusDebug() {
      super("EventBus");
    }

    public final void dumpDiag() {
      display("EventBus dump");
      synchronized (map) {
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
          Object key = iter.next();
          display("    source=" + key);
          // Copied so observers can be listed while other threads change the set.
          Set set = new HashSet((Set) map.get(key));
          for (Iterator siter = set.iterator(); siter.hasNext();) {
            display("        observer=" + siter.next());
          }
        }
      }
    }
  }
}
