/*
 * Swing progress window driven by a DownloadState. Observable notifications arrive on any thread
 * and are posted to the event dispatch thread as Update tasks. The first update with the current
 * count below the maximum opens a centred frame, and later ones move the bar. When the count
 * reaches the maximum, or fini is called, doFini disposes the frame and stops observing the state.
 */
package sellatix.launcher;

import sellatix.util.KDebug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DownloadView implements Observer 
{
    
    private DownloadState myState;

    private JFrame myFrame;
    private JProgressBar myProgress;
    
    public DownloadView(DownloadState ds) 
    {
	// db is a static field initialised before any instance exists, even though it is declared at
	// the end.
	if (db.on()) db.println("<init>");
	
        myState = ds;
        myFrame = null;
        myProgress = null;
        myState.addObserver(this);
    }
    
    // Invoked in AWT Event Dispatch Thread
    synchronized private void init(String title, String source, 
                                   long maximum) 
    {
	if (db.on()) db.println("init title is " + title +" msg is " + source
				+" max is " + maximum);
	
        // myState is null after doFini, so a late update cannot reopen the window.
        if (myFrame == null && myState != null)
        {
            myFrame = new JFrame(title);
            JLabel label = new JLabel("Downloading " + source + "...");
            myFrame.getContentPane().add(label, BorderLayout.NORTH);
            
            // JProgressBar works with int values, so the maximum is cast.
            myProgress = new JProgressBar(0, (int) maximum);
            myProgress.setStringPainted(true);
            myFrame.getContentPane().add(myProgress, BorderLayout.CENTER);
            
            myFrame.pack();
            center();
            
            myFrame.setVisible(true);
        }
    }

    private void center()
    {
        Toolkit tool = Toolkit.getDefaultToolkit();
        Dimension sd = tool.getScreenSize();
        Dimension ed = myFrame.getSize();
        // A 1024x768 screen and a 300x80 frame give position (362, 344).
        int x = (sd.width - ed.width) / 2;
        int y = (sd.height - ed.height) / 2;
        myFrame.setLocation(x, y);
    }
    
    private void update(long cur, long max)
    {
	if (db.on()) db.println("update cur is "
				+ cur + " max is " + max);
	
        // The state can raise its maximum during a download, so the bar's range follows it.
        if (max != myProgress.getMaximum())
            myProgress.setMaximum((int)max);
        myProgress.setValue((int) cur);
    }

    // Call in AWT event dispatch thread
    synchronized public void doFini()
    {
	if (db.on()) db.println("doFini");
	
        if (myState != null)
        {
            // Stops further notifications; Update tasks already queued still run but find myState
            // and myProgress null.
            myState.deleteObserver(this);
            myState = null;
        }
        
        if (myFrame != null)
        {
            myFrame.dispose();
            myProgress = null;
            myFrame = null;
        }
    }

    private class Fini implements Runnable
    {
        Fini()
        {
        }
        public void run()
        {
            doFini();
        }
    }

    public void fini()
    {
        SwingUtilities.invokeLater(new Fini());
    }
    
    // Called in AWT Event Dispatch Thread
    private void doUpdate(DownloadState state)
    {
        long max = state.getMaximum();
        long cur = state.getCurrent();
        // cur reaching max means the download is finished: the frame is disposed and this view
        // detaches. Otherwise the frame is created on the first update below max, unless the
        // view has been finished already.
        if (cur < max) 
        {
            // After doFini, init creates nothing because myState is null, and the null myProgress
            // check skips the bar update.
            if (myFrame == null)
                init("CTC Downloading", state.sourceName(), max);
            if (myProgress != null)
                update(cur, max);
        }
        else 
            doFini();
    }
    
    private class Update implements Runnable
    {
        DownloadState _state;
        Update(DownloadState state)
        {
            _state = state;
        }
        public void run()
        {
            doUpdate(_state);
        }
    }

    public void update(Observable o, Object _arg) 
    {
        // The argument is ignored; the state is read when the task runs, so it may show a later
        // value than the one that triggered it.
        SwingUtilities.invokeLater(new Update((DownloadState) o));
    }
    
    public DownloadState getState() 
    {
        return myState;
    }

    private final static KDebug db = new KDebug( "DownloadView");
}
