/*
 * Holds an HTTP status code and an optional response message as a mutable pair, with each getter
 * and setter sharing one name.
 */
package sellatix.launcher;

/**
 * Code and msg of an HTTP exception.
 */
public class CtcHttpErrorInfo
{
    private int    _code;
    private String _msg;

    /**
     * Defaults to status 500 with no message.
     */
    public CtcHttpErrorInfo()
    {
        _code = 500;
        _msg  = null;
    }

    public CtcHttpErrorInfo(int code, String msg)
    {
        _code = code;
        _msg  = msg;
    }

    /**
     * Default status code is 500.
     */
    public int httpStatusCode()
    {
        return _code;
    }

    public void httpStatusCode(int val)
    {
        _code = val;
    }

    /**
     * HTTP response message (optional).
     */
    public String httpResponseMsg()
    {
        return _msg;
    }

    public void httpResponseMsg(String val)
    {
        _msg = val;
    }

    /**
     * Renders as code=404 msg='Not Found'; a null message prints as 'null', since StringBuffer
     * appends a null string as that text.
     */
    public String toString()
    {
        return new StringBuffer().append("code=")
                                 .append(_code)
                                 .append(" msg=\'")
                                 .append(_msg)
                                 .append("\'")
                                 .toString()
                                 ;
    }
}
