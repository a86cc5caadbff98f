/*
 * Item condition levels, each with a numeric code for JSON and a Japanese display label.
 * valueOf(int) and valueNameOf(String) scan values() in declaration order, return the first match,
 * and throw IllegalArgumentException when nothing matches.
 */
package jp.pelvovo.furimaalert.model;

public enum ConditionType {
    NONE(0, "指定なし"),
    LEVEL_A(1, "新品・未使用"),
    LEVEL_B(2, "USED品"),
    LEVEL_C(3, "目立った傷や汚れなし"),
    LEVEL_D(4, "やや傷や汚れあり"),
    LEVEL_E(5, "傷や汚れあり"),
    LEVEL_F(6, "全体的に状態が悪い"),
    /**
     * -1 keeps UNKNOWN apart from the 0 to 6 codes.
     */
    UNKNOWN(-1, "不明"),
    ;

    private final int val;
    private String name;

    ConditionType(int num, String str) {
        val = num;
        name = str;
    }

    public int getInt() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static ConditionType valueOf(int num) {
        for (ConditionType n : ConditionType.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }

    /**
     * Matches the label exactly; valueNameOf(null) ends in IllegalArgumentException, because
     * equals(null) is false for every label.
     */
    public static ConditionType valueNameOf(String name) {
        for (ConditionType n : ConditionType.values()) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + name);
    }
}
