/*
 * Sale-status filter with a numeric code and a Japanese label. -1 is the no-filter member, and 0
 * and 1 are the values SearchItem parses from an item's sale_status. Lookups by code or by exact
 * label throw IllegalArgumentException when nothing matches.
 */
package jp.pelvovo.furimaalert.model;

public enum SaleStatusDiv {
    All(-1, "指定なし"),
    OnSale(0, "販売中のみ"),
    Sold(1, "売り切れのみ"),
    ;

    private int val;
    private String name;

    SaleStatusDiv(int num, String str){
        this.val = num;
        this.name = str;
    }

    public int getInt(){
        return this.val;
    }
    public String getName() { return name; }

    public static SaleStatusDiv valueOf(int num) {
        for (SaleStatusDiv n : SaleStatusDiv.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }

    public static SaleStatusDiv valueNameOf(String name) {
        for (SaleStatusDiv n : SaleStatusDiv.values()) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + name);
    }
}
