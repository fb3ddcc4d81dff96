/*
 * The table levels a field can sit at, from main through sub card entry, with int codes 0 to 4.
 */
package kd.ai.km.service;

public enum DBFieldType {
    MAIN(0),
    ENTRY(1),
    SUBENTRY(2),
    CARDENTRY(3),
    SUBCARDENTRY(4);
    private int value;
    DBFieldType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
