package sellatix.util.proxy;

/**
 * Class used to store Sckfwd clients as elements (or keys) of
 * a Sckfwd Collection.
 */
public class SckfwdClient implements Comparable {
    private String _host;
    private int _maskLength;
        private int _cost;
        private int _flags;
    private int _addr;
    private int _maskBits;

    public SckfwdClient(String host, int cost) {
        // 0xaa & 0x30 is 0x20, so such a client passes the usage test in isPotentialServer().
        this(host, 32, cost, 0xaa);
    }
    
    /**
     * Creates a client with the specified characteristics.
     * @param host client address
     * @param maskLength bitwise length of the address mask
     * @param cost cost of access to this client
     * @param flags flags that characterize this client's access
     */
    public SckfwdClient(String host, int maskLength, int cost, int flags) {
        this(host, maskLength, cost, flags,
                    CtcProxyFactory.makeMask(maskLength), CtcProxyFactory.makeAddr(host));
    }

    /**
     * Copy constructor.
     */
    public SckfwdClient(SckfwdClient client) {
        // Copies the derived mask and address instead of recomputing them.
        this(client._host, client._maskLength, client._cost, client._flags,
                    client._maskBits, client._addr);
    }

    private SckfwdClient(String host, int maskLength, int cost, int flags,
                        int maskBits, int addr) {
        _host = host;
        _maskLength = maskLength;
        _cost = cost;
        _flags = flags;
        _maskBits = maskBits;
        // Stored already masked so matches() needs one AND. With mask 0xffffff00, address
        // 0x0a000105 is stored as 0x0a000100.
        _addr = addr&maskBits;
    }

        /**
         * Answers client address.
         */
    public String getHost() {
        return _host;
    }

        /**
         * Answers dotted string representation of mask.
         */
        public String getMask() {
                StringBuffer sb = new StringBuffer();
                sb.append((_maskBits >>> 24) & 0xff);
                sb.append('.');
                sb.append((_maskBits >>> 16) & 0xff);
                sb.append('.');
                sb.append((_maskBits >>> 8) & 0xff);
                sb.append('.');
                sb.append(_maskBits & 0xff);
                return sb.toString();
        }

        /**
         * Answers bitwise-length of address.
         */
        public int getMaskLength() {
        return _maskLength;
    }

        /**
         * Answers cost of access to this client.
         */
        public int getCost() {
                return _cost;
        }

        /**
         * Answers flags that characterize this client's access.
         */
        public int getFlags() {
                return _flags;
        }

        boolean isPotentialServer() {
                // Bits 0x30 must be exactly 0x10 or 0x20; 0 and 0x30 fail, as does any mask length
                // below 32.
                int usage = _flags&0x30;
                return _maskLength == 32
            && (usage == 0x10 || usage == 0x20)
                        && CtcProxyFactory.isDesignatedGne(_host);
        }

    public String toString() {
        return _host+"/"+_maskLength+"/0x"+Integer.toHexString(_flags)+"/"+_cost
                        +"/"+Integer.toHexString(_addr)+"/"+Integer.toHexString(_maskBits);
    }

    /**
     * Answers true if given addr is a member of this client,
     * i.e. if all significant masked bits of address match a client.
     */
    public boolean matches(int addr) {
        // With mask 0xffffff00 and stored 0x0a000100, any address 0x0a0001xx matches.
        return _addr==(addr&_maskBits);
    }

    /**
     * Total ordering based on canonical representation.
     */
    public int compareTo(Object o) {
        SckfwdClient client = (SckfwdClient) o;
        int outcome = _host.compareTo(client._host);
        if (outcome==0) {
            if (_maskLength<client._maskLength) {
                outcome = -1;
            } else if (_maskLength>client._maskLength) {
                outcome = 1;
            } else if (_cost<client._cost) {
                outcome = -1;
            } else if (_cost>client._cost) {
                outcome = 1;
            } else if (_flags<client._flags) {
                outcome = -1;
            } else if (_flags>client._flags) {
                outcome = 1;
            } else {
                outcome = 0;
            }
        }
        return outcome;
    }

    public boolean equals(Object o) {
        return compareTo(o)==0;
    }

    public int hashCode() {
        // Sums the fields equals() compares, so equal clients hash alike.
        return _host.hashCode()+_maskLength+_cost+_flags;
    }
}
