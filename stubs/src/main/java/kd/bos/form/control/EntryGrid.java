// Stand-in for the host platform: the grid of an entry: its selected rows (the first one is the entry's current
// row) and the listeners of its row and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.base.BaseModel;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    /** The entry this grid shows: "entry" of its metadata, else its key. */
    public String getEntryKey() {
        String entry = getMeta().getString("entry");
        return entry == null ? getKey() : entry;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects one row and makes it the entry's current row. */
    public void selectRows(int row) {
        setSelectRows(new int[]{row});
    }

    public void setSelectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0 && getView() != null && getView().getModel() instanceof BaseModel) {
            ((BaseModel) getView().getModel()).setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public AbstractGrid.GridState getEntryState() {
        return new AbstractGrid.GridState(selectRows);
    }
}
