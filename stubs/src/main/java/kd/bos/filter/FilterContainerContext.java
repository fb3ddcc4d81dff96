// Stand-in for the host platform: the context of a filter container.
package kd.bos.filter;

import kd.bos.list.FilterControlContext;

public class FilterContainerContext {
    private final FilterControlContext filterControlContext = new FilterControlContext();

    public FilterControlContext getFilterControlContext() {
        return filterControlContext;
    }
}
