// Stand-in for the host platform: an entry shown as cards; a card is selected like a grid row.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        record("cardVisible", "row " + row + " " + Arrays.toString(keys) + " " + visible);
    }

    public void selectCard(int row) {
        selectRows(row);
    }
}
