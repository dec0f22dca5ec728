package sellatix.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A file monitor listens where a file has been deleted from its original
 * location.  This does not monitor the file for any modification, removal in
 * another location not the original location, or even if the same name has been
 * recreated in a newer location.
 * <p>
 * The preferences are used to set the value for "ctc.deleteMonitorInterval".
 * By default, the interval is set for 5 seconds for checking if the file has
 * moved.  This can be positive, in which case it represents seconds, or zero
 * or negative, in which no monitoring will take place.
 */

public class FileDeleteMonitor
{
   /** Default interval when checking for file deletions */
   private static int DEFAULT_INTERVAL = 5;

   /** Class instance */
   private static FileDeleteMonitor fdm = new FileDeleteMonitor();

   /** Timer thread used to check for deleted files */
   private Timer timer;

   /** Interval timer */
   private int timerInterval;

   /** Keep track of all the timer tasks given to the timer */
   private Hashtable tasks;

   /**
    * Get the shared instance.
    */

   public static FileDeleteMonitor instance()
   {
      return (fdm);
   }

   /**
    * Construct a new, empty instance.
    */

   private FileDeleteMonitor()
   {
      // The preference is given in seconds and converted to milliseconds, for example 5 becomes
      // 5000. Zero or negative leaves timer and tasks null, and add and remove do nothing. Values
      // above 2147483 overflow the int.
      timerInterval = Preferences.instance().getInt("ctc", "deleteMonitorInterval", DEFAULT_INTERVAL);
      timerInterval *= 1000;

      if (timerInterval > 0)
      {
         // A daemon timer does not keep the JVM alive. All tasks share this single thread.
         timer = new Timer(true);
         tasks = new Hashtable();
      }
   }

   /**
    * Register a listener to be notified when the file has been deleted from
    * the original location passed to this method.  Note that the this class
    * assumes that the pathname for the file does not change, although the
    * file itself may move to a new location.  That is, it assumes that once
    * the file has moved, the same name will not return.
    * <p>
    * If the <code>listener</code> has already been registered for this file,
    * then any previous registration is first removed.  Use the
    * <code>removeListener()</code> method to remove this listener if desired.
    *
    * @param listener    The deletion listener to be called.
    *
    * @param file  Check if this file has been deleted by another application.
    */

   public synchronized void addListener(FileDeleteListener listener, File file)
   {
      if (timerInterval > 0)
      {
         // Cancelling any earlier task first keeps at most one task per file and listener key.
         removeListener(listener, file);

         TimerTask task = new FileDeleteMonitorTask(listener, file);

         // The key is the path followed by the listener's hashCode. Two listeners with equal hash
         // codes on the same file share a key, so the later one replaces the earlier.
         tasks.put(file.getPath() + listener.hashCode(), task);

         // The first check runs one interval after registration, then once per interval.
         timer.schedule(task, timerInterval, timerInterval);
      }
   }

   /**
    * Remove a deletion listener that has been previously registered through
    * the <code>addListener</code> method.
    *
    * @param listener    The deletion listener to be called.
    *
    * @param file  Check if this file has been deleted by another application.
    *
    * @see    #addListener
    */

   public synchronized void removeListener(FileDeleteListener listener, File file)
   {
      if (timerInterval > 0)
      {
         TimerTask task = (TimerTask) tasks.remove(file.getPath() + listener.hashCode());

         if (task != null)
         {
            task.cancel();
         }
      }
   }

   /**
    * Fire a delete listener event to notify its registered listener that a
    * file has been deleted from its original position.
    *
    * @param listener    The listener to be fired to notify them of a deleted
    * file.
    *
    * @param file     The original file this listener was monitoring.
    *
    * @see    #addListener
    */

   protected void fireDeleteEvent(FileDeleteListener listener, File file)
   {
      // This runs on the timer thread, not on the caller's thread, and holds no lock.
      listener.fileDeleted(file);
   }

   /**
    * Periodically check if a file has been deleted from its original location.
    * If it has, this task will notify its listeners.
    */

   private class FileDeleteMonitorTask extends TimerTask
   {
      /** The listener to fire on an event */
      private FileDeleteListener listener;

      /** Check if this file has been deleted prematurely */
      private File file;

      /**
       * Monitor for deleting events from the original file location.
       *
       * @param listener  This listener will be notifed when a file deletion
       * has been detected.
       *
       * @param file   This file's original location will be checked on a
       * periodic basis.
       */

      public FileDeleteMonitorTask(FileDeleteListener listener, File file)
      {
         this.listener = listener;
         this.file = file;
      }

      /**
       * Check to see if the file has been deleted from its original location.
       * If it has been moved, even in another directory, it is considered as
       * a deleted file, as long at the same name has already not returned.
       */

      public void run()
      {
         // The task is not cancelled after firing. The listener is notified again every interval
         // while the file is missing, until removeListener is called.
         if (!file.exists())
         {
            fireDeleteEvent(listener, file);
         }
      }
   }
}
