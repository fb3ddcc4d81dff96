/*
 * Lists the saved question-generation schemes as card-entry rows, newest first, each row shown in
 * view mode. A row's edit button swaps its name label for an editable field and a save button.
 * Saving swaps the fields back and writes the new name to the stored scheme. The load button packs
 * the current row's settings into a config object and passes it, as JSON, to the parent view
 * through that view's page cache.
 */
package kd.ai.km.management.genqa;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.km.management.genqa.model.KMGenQAConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KMGenQALoadSchemePlugin extends AbstractFormPlugin {

    /**
     * Entity that is both queried to fill the rows and loaded and updated when a name is saved.
     */
    private static final String ENTITY_SCHEME = "aikm_genqa_scheme";

    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_LOAD_SCHEME = "btn_loadscheme";

    /**
     * Each row holds the name twice: the edit field is shown only while renaming, and the view
     * field the rest of the time.
     */
    private static final String FIELD_NAME_EDIT = "nameedit";
    private static final String FIELD_NAME_VIEW = "nameview";

    /** 方案分录 */
    private static final String ENTRY_SCHEME = "schemeentry";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_EDIT, BTN_SAVE, BTN_LOAD_SCHEME});
    }

    @Override
    public void afterBindData(EventObject e) {
        // The entry is rebuilt from the database each time data is bound.
        loadSchemeEntry();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_EDIT.equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SCHEME);
            // With no current row there is nothing to switch into edit mode.
            if (rowIndex < 0) {
                return;
            }
            CardEntry cardEntry = this.getControl(ENTRY_SCHEME);
            cardEntry.setChildVisible(false, rowIndex, new String[]{FIELD_NAME_VIEW, BTN_EDIT});
            cardEntry.setChildVisible(true, rowIndex, new String[]{FIELD_NAME_EDIT, BTN_SAVE});

        } else if (BTN_SAVE.equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SCHEME);
            CardEntry cardEntry = this.getControl(ENTRY_SCHEME);
            // The row goes back to view mode before the save runs, so it does so even when the
            // save returns early.
            cardEntry.setChildVisible(true, rowIndex, new String[]{FIELD_NAME_VIEW, BTN_EDIT});
            cardEntry.setChildVisible(false, rowIndex, new String[]{FIELD_NAME_EDIT, BTN_SAVE});

            saveScheme();

        } else if (BTN_LOAD_SCHEME.equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SCHEME);
            loadSchemeConfig(rowIndex);
        }
    }

    private void loadSchemeEntry() {
        // Existing rows are removed first so that a reload does not append duplicates.
        this.getModel().deleteEntryData(ENTRY_SCHEME);
        CardEntry cardEntry = this.getControl(ENTRY_SCHEME);
        // A null filter queries every scheme.
        DynamicObjectCollection schemeDataCol = QueryServiceHelper.query(ENTITY_SCHEME,
                "id,name,scenetype,coverarea,conceptual,procedural,contextual,contentmodel,gencount,prompt,creator.id,createtime",
                null);
        // Sorted by creation time, oldest first; the loop below reads from the end, so with
        // schemes created at t1 < t2 < t3, row 0 gets t3 and row 2 gets t1.
        List<DynamicObject> sortedSchemeDatas = schemeDataCol.stream().sorted(Comparator.comparing(data -> data.getDate("createtime"))).collect(Collectors.toList());
        if (schemeDataCol.isEmpty()) {
            return;
        }
        // One row is created for each queried scheme, so index i in the loop always addresses an
        // existing row.
        this.getModel().batchCreateNewEntryRow(ENTRY_SCHEME, schemeDataCol.size());
        for (int i = 0; i < sortedSchemeDatas.size(); i++) {
            DynamicObject schemeData = sortedSchemeDatas.get(sortedSchemeDatas.size() - 1 - i);
            this.getModel().setValue(FIELD_NAME_VIEW, schemeData.getString("name"), i);
            this.getModel().setValue(FIELD_NAME_EDIT, schemeData.getString("name"), i);
            // The record id is kept on the row so that a save can find the stored scheme again.
            this.getModel().setValue("schemeid", schemeData.get("id"), i);
            this.getModel().setValue("scenetype", schemeData.get("scenetype"), i);
            this.getModel().setValue("coverarea", schemeData.get("coverarea"), i);
            this.getModel().setValue("conceptual", schemeData.get("conceptual"), i);
            this.getModel().setValue("procedural", schemeData.get("procedural"), i);
            this.getModel().setValue("contextual", schemeData.get("contextual"), i);
            this.getModel().setValue("contentmodel", schemeData.get("contentmodel"), i);
            this.getModel().setValue("gencount", schemeData.get("gencount"), i);
            this.getModel().setValue("prompt", schemeData.get("prompt"), i);

            // Each new row starts in view mode, with the edit field and save button hidden.
            cardEntry.setChildVisible(false, i, new String[]{FIELD_NAME_EDIT, BTN_SAVE});
        }
        this.getView().updateView(ENTRY_SCHEME);
    }

    private void saveScheme() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SCHEME);
        Object schemeId = this.getModel().getValue("schemeid", rowIndex);
        // A row without a scheme id, or whose scheme no longer exists, is left unsaved.
        if (StringUtils.isBlank(schemeId)) {
            return;
        }
        DynamicObject schemeData = BusinessDataServiceHelper.loadSingle(ENTITY_SCHEME, new QFilter[]{new QFilter("id", "=", schemeId)});
        if (null == schemeData) {
            return;
        }
        Object name = this.getModel().getValue(FIELD_NAME_EDIT);
        schemeData.set("name", name);
        // Only the name is changed on the stored scheme; the view label takes the new name after
        // the update.
        SaveServiceHelper.update(schemeData);

        this.getModel().setValue(FIELD_NAME_VIEW, name);
    }

    private void loadSchemeConfig(int rowIndex) {
        KMGenQAConfig config = new KMGenQAConfig();

        Object prompt = this.getModel().getValue("prompt", rowIndex);
        // A non-blank prompt takes precedence, and the structured settings are then left unset on
        // the config.
        if (StringUtils.isNotBlank(prompt)) {
            config.setPrompt(prompt.toString());
        } else {
            config.setSceneType(this.getModel().getValue("scenetype", rowIndex).toString());
            config.setCoverArea(this.getModel().getValue("coverarea", rowIndex).toString());
            config.setContextual((Boolean) this.getModel().getValue("contextual", rowIndex));
            config.setProcedural((Boolean) this.getModel().getValue("procedural", rowIndex));
            config.setConceptual((Boolean) this.getModel().getValue("conceptual", rowIndex));
            // Stored values are turned into text and parsed, so a content model value of "3"
            // becomes 3.
            config.setContentMode(Integer.parseInt(this.getModel().getValue("contentmodel", rowIndex).toString()));
            config.setGenCount(Integer.parseInt(this.getModel().getValue("gencount", rowIndex).toString()));
        }

        IFormView configView = this.getView().getParentView();
        // The config is placed in the parent's page cache under "loadConfig" before the parent is
        // refreshed and the form action is sent to it.
        configView.getPageCache().put("loadConfig", SerializationUtils.toJsonString(config));
        configView.updateView();
        this.getView().sendFormAction(configView);
    }
}
