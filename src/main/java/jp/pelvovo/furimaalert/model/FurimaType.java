/*
 * Marketplace kinds, each with a distinct power-of-two code from 1 to 512, so each occupies its
 * own bit. valueOf(int) accepts only a single code; a combined value such as 3 throws
 * IllegalArgumentException.
 */
package jp.pelvovo.furimaalert.model;

public enum FurimaType {
    Mercari(1),
    Fril(2),
    Paypay(4),
    Shoppies(8),
    Otamart(16),
    Zozo(32),
    Yafuoku(64),
    Mobaoku(128),
    Minne(256),
    Creema(512),
    ;

    private final int val;
    FurimaType(int num){
        this.val = num;
    }

    public int getInt(){
        return this.val;
    }

    public static FurimaType valueOf(int num) {
        for (FurimaType n : FurimaType.values()) {
            if (n.getInt() == num) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such enum object for the val: " + num);
    }
}
