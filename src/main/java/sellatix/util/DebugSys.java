/*
 * Serves the 'sys' debug tree with runtime diagnostics. mem forces garbage collection until free
 * memory stops growing, then reports usage. lsThreads and dumpThread both climb from the caller's
 * thread group to the root group and enumerate every live thread from there, so the row numbers
 * lsThreads prints are the indexes dumpThread accepts, as long as the set of threads has not
 * changed. dumpDiag combines JVM and OS properties with both reports. All output goes through the
 * print, println and display methods inherited from KDebug.
 */
package sellatix.util;

/**
 * DebugSys is designed to handle the 'sys' tree.
 */
public class DebugSys extends KDebug implements IDebugDiag {

    /**
     * Help text for mem; each H-prefixed name matches the name of a connector method below.
     */
    public static final String Hmem =
                    "Show memory usage and run GC";
    public static final String HlsThreads =
                    "List all threads";
    public static final String HdumpThread =
                    "Dump the stack of the specified thread";

    /****************** Constructors ****************************/
    public DebugSys() {
        super("Sys");
    }

    /**
     * *******************************************************************
     * ***************************  Connectors *****************************
     * *******************************************************************
     */


    /**
     * Runs GC until no more memory is freed and prints memory info.
     */
    public final void mem() {
        Runtime r = Runtime.getRuntime();
        long total = r.totalMemory();
        long free = r.freeMemory();
        long lastFree = free;
        int count = 0;
        // Repeats GC while each pass frees more memory, so free readings of 100, 150, 150 stop
        // after the second pass. total is sampled once before the loop, so Used is measured
        // against the heap size from before collection.
        do {
            lastFree = free;
            r.gc();
            free = r.freeMemory();
            count++;
        } while (free > lastFree);
        println("Used= " + (total-free) + ". Free= " + free + ". Total= " + total);
    }


    public final void lsThreads() {
        ThreadGroup groupTop = null;
        ThreadGroup groupCurrent = Thread.currentThread().getThreadGroup();
        // Follows parent links up to the group that has no parent, so the listing also covers
        // threads outside the caller's own group.
        for (groupTop = groupCurrent; groupTop.getParent() != null;
                                  groupTop = groupTop.getParent());
        printThreads(groupTop);
    }

    public final void dumpThread(int tNumber) {
        ThreadGroup groupTop = null;
        ThreadGroup groupCurrent = Thread.currentThread().getThreadGroup();
        for (groupTop = groupCurrent; groupTop.getParent() != null;
                                  groupTop = groupTop.getParent());
        dumpThreadStack(groupTop, tNumber);
    }




    /**
     * *******************************************************************
     * ***************************  Internal Methods ***********************
     * *******************************************************************
     */
    private final void printThreads(ThreadGroup tg) {
        String newLine = System.getProperty("line.separator");
        // activeCount is only an estimate, so the array may end up with null slots, and enumerate
        // drops threads that no longer fit.
        if (tg != null && tg.activeCount() > 0) {
            Thread [] threads = new Thread[tg.activeCount()];
            // enumerate(Thread[]) also collects the threads of all subgroups, so this one array
            // already spans the whole tree under tg.
            tg.enumerate(threads);
            println("Num  Thread                                   Priority    " +
                                                        newLine +
                     "----------------------------------------------------------");
            for(int i=0; i< threads.length; i++){
                // Skips slots left empty when enumerate filled fewer entries than activeCount
                // predicted.
                if (threads[i] != null) {
                    String name =
                        (threads[i].getName() != null) ? threads[i].getName(): "Unknown";
                    // A leading space pads indexes below 10 so the rows line up, as in "[ 3] "
                    // against "[12] ".
                    String num = i < 10 ? " ": "";
                    print("[" + num + i + "] ");
                    print(name);
                    // Pads the name to 44 columns, so "main" gets 40 spaces; a name of 44 or more
                    // characters gets none and pushes the priority to the right.
                    for (int s=0; s<(44 - name.length()); s++) {
                        print(" ");
                    }
                    println(threads[i].getPriority() + "");
                }
            }
            ThreadGroup[] groups = new ThreadGroup[tg.activeGroupCount()];
            int count = groups.length;
            for(int k = 0; k < count; k++){
                printThreads(groups[k]);
            }
        }
    }

    private final void dumpThreadStack(ThreadGroup tg, int tNumber) {
        if (tg != null && tg.activeCount() > 0) {
            Thread[] threads = new Thread[tg.activeCount()];
            // count is the number of slots enumerate actually filled, so the bounds check rejects
            // an index that would point at an empty slot.
            int count = tg.enumerate(threads);
            if (tNumber >= 0 && tNumber < count) {
                println("Dumping Stack for " + threads[tNumber].getName());
                Thread t = threads[tNumber];
                // print the selected thread's stack, not the caller's
                StackTraceElement[] trace = t.getStackTrace();
                // getStackTrace on another thread returns a snapshot that may already be stale,
                // and it can be empty if the thread has ended.
                for (int k = 0; k < trace.length; k++) {
                    display("\tat " + trace[k]);
                }
            }
            else
                println("There is no thread number " + tNumber + ", use lsThreads.");
        }
    }

    /****************** Diagnostic Interface ***********************/

    public final void dumpDiag(){
        display("JVM Version:" + System.getProperty("java.version"));
        display("JVM Vendor:" + System.getProperty("java.vendor"));
        display("OS:" + System.getProperty("os.name") + System.getProperty("os.version"));
        display("User:" + System.getProperty("user.name"));
        // dumpDiag therefore also runs the full GC loop of mem.
        mem();
        lsThreads();
    }

}
