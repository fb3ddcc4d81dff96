// Stand-in for the host platform: whether the current search of a filter container was started by the user.
package kd.bos.list;

public class FilterControlContext {
    private boolean triggerSearch;

    public boolean isTriggerSearch() {
        return triggerSearch;
    }

    public void setTriggerSearch(boolean triggerSearch) {
        this.triggerSearch = triggerSearch;
    }
}
