// Stand-in for the host platform: the entity part of a metadata (fields with their entries, root entity, primary key
// type), on a copy of the metadata JSON. getItems() is the flat list of the root entity and every field and entry in
// order; the metadata's "fields" are written back from it (an item removed from it is dropped).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.AttachmentField;

public class EntityMetadata extends AbstractMetadata {
    private static final String[] ENTITY_KEYS = {"pkType", "tableName", "permissionControl", "permissionDimension"};
    private final RootEntity rootEntity;
    private final List<EntityItem<?>> items = new ArrayList<>();
    private boolean nameSet;
    private boolean isvSet;

    public EntityMetadata(JSONObject json) {
        super(json);
        rootEntity = new RootEntity(json);
        items.add(rootEntity);
        addItems(json.getJSONArray("fields"), rootEntity);
    }

    private void addItems(JSONArray fields, Entity<?, ?> parent) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            EntityItem<?> item;
            switch (String.valueOf(field.getString("type"))) {
                case "entry":
                    item = new EntryEntity(field);
                    break;
                case "subentry":
                    item = new SubEntryEntity(field);
                    break;
                case "org":
                    item = new OrgField(field);
                    break;
                case "basedata":
                case "user":
                    item = new BasedataField(field);
                    break;
                case "attachment":
                    item = new AttachmentField(field);
                    break;
                default:
                    item = new Field(field);
            }
            item.setParent(parent);
            items.add(item);
            if (item instanceof Entity) {
                addItems(field.getJSONArray("fields"), (Entity<?, ?>) item);
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The root entity, then every entry and sub-entry. */
    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                entities.add((Entity<?, ?>) item);
            }
        }
        return entities;
    }

    public RootEntity getRootEntity() {
        return rootEntity;
    }

    /** The field of this key (in the header or an entry), or null. */
    public EntityField getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof EntityField && key != null && key.equals(item.getKey())) {
                return (EntityField) item;
            }
        }
        return null;
    }

    /** The item (entity, entry or field) of this id, or null. */
    public Object getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        Object item = getItemById(id);
        return item instanceof EntryEntity ? (EntryEntity) item : null;
    }

    @Override
    public void setName(LocaleString name) {
        super.setName(name);
        nameSet = true;
    }

    @Override
    public void setIsv(String isv) {
        super.setIsv(isv);
        isvSet = true;
    }

    /** Writes the entity part (fields from the items, root entity settings; name and ISV when set) into a metadata JSON. */
    public void writeTo(JSONObject target) {
        target.put("fields", fieldsOf(rootEntity));
        for (EntityItem<?> item : items) {
            if (item instanceof Entity && item != rootEntity) {
                item.getJson().put("fields", fieldsOf((Entity<?, ?>) item));
            }
        }
        for (String key : ENTITY_KEYS) {
            if (json.containsKey(key)) {
                target.put(key, json.get(key));
            } else {
                target.remove(key);
            }
        }
        if (nameSet) {
            target.put("name", json.get("name"));
        }
        if (isvSet) {
            target.put("isv", json.get("isv"));
        }
    }

    private JSONArray fieldsOf(Entity<?, ?> entity) {
        JSONArray fields = new JSONArray();
        for (EntityItem<?> item : items) {
            if (item.getParent() == entity) {
                fields.add(item.getJson());
            }
        }
        return fields;
    }
}
