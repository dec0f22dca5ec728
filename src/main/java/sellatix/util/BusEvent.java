package sellatix.util;

/**
 * The event EventBus hands to its observers: the source and the event posted.
 */
public class BusEvent {
    private Object source;
    private Object event;

    public BusEvent(Object source, Object event) {
        this.source = source;
        this.event = event;
    }

    public Object getSource() {
        return source;
    }

    public Object getEvent() {
        return event;
    }

    public String toString() {
        return "BusEvent source=" + source + ", event=" + event;
    }
}
