// Stand-in for the host platform: a tab control: its pages ("items" of its metadata) and the current page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    /** Selects the page; a page change fires tabSelected to the listeners, as the user's selection does. */
    public void activeTab(String tabKey) {
        boolean changed = !tabKey.equals(getCurrentTab());
        currentTab = tabKey;
        record("activeTab", tabKey);
        if (changed) {
            TabSelectEvent event = new TabSelectEvent(this, tabKey);
            for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
                listener.tabSelected(event);
            }
        }
    }

    /** The page selected last, else the first page. */
    public String getCurrentTab() {
        if (currentTab == null) {
            JSONArray items = getMeta().getJSONArray("items");
            if (items != null && !items.isEmpty()) {
                Object first = items.get(0);
                return first instanceof String ? (String) first : ((com.alibaba.fastjson.JSONObject) first).getString("key");
            }
        }
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
