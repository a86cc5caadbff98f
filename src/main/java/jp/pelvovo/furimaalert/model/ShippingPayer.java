/*
 * Maps each shipping-cost payer option to a stored integer code and a Japanese display label, with
 * lookups back from either one.
 */
package jp.pelvovo.furimaalert.model;

public enum ShippingPayer {
    NONE(0, "指定なし"),
    BUYER(1,"着払い"),
    SELLER(2,"送料込み"),
    UNKNOWN(-1,"不明");
    private int val;
    private String name;
    private ShippingPayer(int val, String name) {
        this.val = val;
        this.name = name;
    }
    
    public int getInt()
    {
        return this.val;
    }
    public String getName()
    {
        return this.name;
    }

    /**
     * Scans values() in order; a code with no match, e.g. 5, throws IllegalArgumentException
     * instead of returning UNKNOWN.
     */
    public static ShippingPayer valueOf(int val) {
        for (ShippingPayer element : values()) {
            if(element.getInt() == val) {
                return element;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + val);
    }

    /**
     * Matches the label with equals, so a null or unlisted label throws IllegalArgumentException.
     */
    public static ShippingPayer valueNameOf(String name) {
        for (ShippingPayer element : values()) {
            if(element.getName().equals(name)) {
                return element;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + name);
    }
}
