// Stand-in for the host platform: a bill list control: the stored rows of its entity that meet the filters (its
// set-filter listeners', the list plug-ins' setFilter, the client query filter, and the tree and filter container
// of the list it belongs to), its selected rows and its focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private FilterParameter clientQueryFilterParameter;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusPk;

    /** The entity listed: set on it, else "entity" of its metadata. */
    public String getEntityId() {
        return entityId != null ? entityId : getMeta().getString("entity");
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
        this.billFormId = entityId;
    }

    public String getBillFormId() {
        return billFormId != null ? billFormId : getEntityId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Shows the list with its default columns again. */
    public void setListViewDefaultView() {
        record("view", "default view of " + getBillFormId());
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }

    /** Reads the rows again with the current filters; the selection keeps the rows still listed. */
    public synchronized void refresh() {
        String entity = getEntityId();
        if (entity == null) {
            return;
        }
        SetFilterEvent event = new SetFilterEvent(this);
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        if (getView() instanceof ListView && ((ListView) getView()).getControl(getKey()) == this) {
            ListView listView = (ListView) getView();
            filters.addAll(listView.fireSetFilter(this));
            filters.addAll(listView.viewFilters());
        }
        if (clientQueryFilterParameter != null && clientQueryFilterParameter.getFilter() != null) {
            filters.add(clientQueryFilterParameter.getFilter());
        }
        rows = DataStore.find(entity, filters.toArray(new QFilter[0]), null);
        List<ListSelectedRow> kept = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            if (indexOf(row.getPrimaryKeyValue()) >= 0) {
                kept.add(row);
            }
        }
        selectedRows.clear();
        selectedRows.addAll(kept);
        if (focusPk != null && indexOf(focusPk) < 0) {
            focusPk = null;
        }
    }

    public synchronized List<DynamicObject> getRows() {
        return new ArrayList<>(rows);
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (QFilter.same(rows.get(i).getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public synchronized void clearSelection() {
        selectedRows.clear();
    }

    /** The listed row at this index as a selected row (key, number, name). */
    public synchronized ListSelectedRow rowAt(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("The list has no row " + index + " (" + rows.size() + " rows).");
        }
        DynamicObject row = rows.get(index);
        boolean hasNumber = row.getDynamicObjectType().getProperty("number") != null;
        boolean hasName = row.getDynamicObjectType().getProperty("name") != null;
        return new ListSelectedRow(row.getPkValue(), hasNumber ? row.getString("number") : null,
                hasName ? row.getString("name") : null);
    }

    /** Selects the listed rows at these indexes; the first becomes the focused row. */
    public synchronized void select(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(rowAt(index));
        }
        if (indexes.length > 0) {
            focusPk = rowAt(indexes[0]).getPrimaryKeyValue();
        }
    }

    public synchronized void focus(int index) {
        focusPk = rowAt(index).getPrimaryKeyValue();
    }

    /** The focused row, or null. */
    public synchronized ListSelectedRow getCurrentRow() {
        int index = focusPk == null ? -1 : indexOf(focusPk);
        return index < 0 ? null : rowAt(index);
    }

    public synchronized boolean isSelected(Object pk) {
        for (ListSelectedRow row : selectedRows) {
            if (QFilter.same(row.getPrimaryKeyValue(), pk)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isFocused(Object pk) {
        return focusPk != null && QFilter.same(focusPk, pk);
    }

    /** Whether the entity of the list exists. */
    public boolean hasEntity() {
        try {
            return getEntityId() != null && EntityMetadataCache.getDataEntityType(getEntityId()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
