/*
 * Named operations with fixed int codes and a reverse lookup that throws IllegalArgumentException
 * for unknown codes.
 */
package jp.pelvovo.furimaalert.model;

public enum FragmentOperation {
    TAB_WATCH(1),
    TAB_SEARCH(2),
    TAB_OTHER(3),

    /**
     * The codes follow a pattern. The hundreds digit matches a tab code (1 or 2), the tens digit
     * separates the child kind, and the last digit is 0 for ADD and 1 for REPLACE, e.g. 121 is
     * REPLACE_CHILD_WATCH_PRODUCT.
     */
    ADD_CHILD_WATCH_EDIT(110),
    ADD_CHILD_WATCH_PRODUCT(120),
    ADD_CHILD_SEARCH_HISTORY(210),
    ADD_CHILD_SEARCH_PRODUCT(220),

    REPLACE_CHILD_WATCH_EDIT(111),
    REPLACE_CHILD_WATCH_PRODUCT(121),
    REPLACE_CHILD_SEARCH_HISTORY(211),
    REPLACE_CHILD_SEARCH_PRODUCT(221),

    BACK_STACK(-1),
    ;

    private int val;
    FragmentOperation(int num){
        this.val = num;
    }

    public int getInt(){
        return this.val;
    }

    public static FragmentOperation valueOf(int num) {
        for (FragmentOperation n : FragmentOperation.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }
}
