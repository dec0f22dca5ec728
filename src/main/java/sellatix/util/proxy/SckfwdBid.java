/*
 * Holds one proxy's offer to handle an address, ordered by cost and then by usage, so that the
 * cheapest, least-used proxy sorts first.
 */
package sellatix.util.proxy;

class SckfwdBid implements Comparable {
    String _host;
    int _cost;
    int _usage;

    SckfwdBid(String host, int cost, int usage) {
        _host = host;
        _cost = cost;
        _usage = usage;
    }

    String getHost() {
        return _host;
    }
    
    /**
     * The host is ignored; for example, cost 2 with usage 9 precedes cost 3 with usage 0.
     */
    public int compareTo(Object o) {
        if (o instanceof SckfwdBid) {
            SckfwdBid b = (SckfwdBid) o;
            if (_cost < b._cost) {
                return -1;
            } else if (_cost > b._cost) {
                return 1;
            } else if (_usage < b._usage) {
                return -1;
            } else if (_usage > b._usage) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public int hashCode() {
        return _cost;
    }
    
    public boolean equals(Object o) {
        return compareTo(o)==0;
    }
    
    public String toString() {
        return "#<bid h=" + _host + " c=" + _cost + " u=" + _usage +">";
    }
}
