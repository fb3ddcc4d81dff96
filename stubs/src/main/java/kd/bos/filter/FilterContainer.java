// Stand-in for the host platform: the filter container of a list: its common columns (the combo, boolean and
// basedata fields of the list's entity), the listeners of its set-up and searches, and the filter it applies.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final FilterContainerContext context = new FilterContainerContext();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public List<SearchClickListener> getSearchClickListeners() {
        return searchClickListeners;
    }

    public FilterContainerContext getContext() {
        return context;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The filters of the current search (or of the columns' default values). */
    public List<QFilter> getFilters() {
        return filters;
    }
}
