/*
 * Two-valued direction stored as the int 0 or 1; valueOf(int) maps the stored number back and
 * throws IllegalArgumentException for any other value.
 */
package jp.pelvovo.furimaalert.model;

public enum ConditionDir {
    OVER(0),     // 以上
    UNDER(1),    // 以下
    ;

    private final int val;

    ConditionDir(int num) {
        val = num;
    }

    public int getInt() {
        return val;
    }

    public static ConditionDir valueOf(int num) {
        for (ConditionDir n : ConditionDir.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }
}
