/*
 * Tells a watch on item searches (code 0) apart from a watch on one seller (code 1).
 */
package jp.pelvovo.furimaalert.model;

public enum WatchDiv {
    Item(0),
    Seller(1);
    private final int val;
    private WatchDiv(int val) {
        this.val = val;
    }

    public int getInt()
    {
        return this.val;
    }

    /**
     * Any code other than 0 or 1 throws IllegalArgumentException.
     */
    public static WatchDiv valueOf(int val) {
        for (WatchDiv element : values()) {
            if(element.getInt() == val) {
                return element;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + val);
    }
}
