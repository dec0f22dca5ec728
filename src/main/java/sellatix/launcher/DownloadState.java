/*
 * Observable progress counter for one download, holding the source name, the current count and the
 * maximum. doStep adds an increment and notifies observers with the new current value as a Long.
 * reset(src, max) notifies with the source name, while reset(src) does not notify.
 */
package sellatix.launcher;

import java.util.Observable;

public class DownloadState extends Observable
{
   /**
    * Default maximum for reset(src); setMaximum raises it when given a larger value.
    */
   private long _hardcodedMax = 9300000;
   
    private String _src;
    private long   _cur, _max;

    public DownloadState(String src)
    {
        reset(src);
    }
    
    public void reset(String src, long max)
    {
        _cur = 0;
        _max = max;
        _src = src;
        setChanged();
        notifyObservers(src);
    }
    
    public void reset(String src)
    {
        _src = src;
        _cur = 0;
        _max = _hardcodedMax;
    }
    
    public long getCurrent()
    {
        return _cur;
    }
    
    public int getPercent()
    {
        // For example, 4650000 of 9300000 gives 50; a maximum of 0 throws ArithmeticException.
        return (int)((_cur*100)/_max);
    }
    
    public long getMaximum( )
    {
        return _max;
    }

    public void setMaximum( long max )
    {
       _max = max;
       if ( _max > _hardcodedMax )
          _hardcodedMax = _max;
    }
    
    public void doStep(long incr)
    {
        _cur += incr;
        if (_cur > _max)
            _max = _cur+1;

        setChanged();
        notifyObservers(new Long(_cur));
    }

    public void doFinalStep()
    {
        _cur = _max;
        doStep(0);
    }

    /** Do final step and return the previous current position minus
        the given value, or 0 if that value is not positive */
    public int doFinalStep(long cur)
    {
        // With an old count of 500 and cur 200, it returns 300.
        long oldCur = _cur;
        _cur = _max;
        doStep(0);
        if (cur > 0)
            return (int)(oldCur - cur);
        return 0;
    }
    
    public String sourceName()
    {
        return _src;
    }
}
