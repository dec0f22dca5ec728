// Stand-in for the JViews graphics library jar: the launcher only fetches it and puts it on the
// class path.
package ilog.views;

public class IlvManager
{
}
