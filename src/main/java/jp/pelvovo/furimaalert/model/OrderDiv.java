/*
 * Sort orders, each with a numeric code and a Japanese label. The codes are 0, 2 and 3, with no
 * member for 1, so valueOf(1) throws IllegalArgumentException like any other unknown code.
 * valueNameOf looks a member up by its exact label.
 */
package jp.pelvovo.furimaalert.model;

public enum OrderDiv {
    New(0, "新しい順"),
    LowPrice(2, "安い順"),
    HighPrice(3, "高い順"),
    ;

    private int val;
    private String name;

    OrderDiv(int num, String str){
        this.val = num;
        this.name = str;
    }

    public int getInt(){
        return this.val;
    }

    public String getName() {
        return name;
    }

    public static OrderDiv valueOf(int num) {
        for (OrderDiv n : OrderDiv.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }

    public static OrderDiv valueNameOf(String name) {
        for (OrderDiv n : OrderDiv.values()) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + name);
    }
}
