// Stand-in for the host platform: builds entity types from the metadata that MetadataDao holds.
// Field types: pk, text, combo, integer, long, decimal, boolean, date, multilang, basedata, org, user, parent,
// mulbasedata, attachment, entry, subentry.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = MetadataDao.getMetadataByNumber(number);
            if (meta == null) {
                throw new KDBizException("No entity metadata: " + number);
            }
            type = build(meta);
            TYPES.put(number, type);
        }
        return type;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        String number = MetadataDao.getNumberById(id);
        if (number == null) {
            throw new KDBizException("No entity metadata: " + id);
        }
        return getDataEntityType(number);
    }

    /** Drops the built types, so that changed metadata is read again. */
    public static void clear() {
        TYPES.clear();
    }

    private static MainEntityType build(JSONObject meta) {
        String number = meta.getString("number");
        MainEntityType type = new MainEntityType(number, meta.getString("appId"), new LocaleString(meta.getString("name")));
        type.addProperty(new DynamicProperty(type, "id", "pk", meta.getString("pkType")));
        addFields(type, type, meta.getJSONArray("fields"));
        return type;
    }

    private static void addFields(MainEntityType main, DynamicObjectType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String fieldType = field.getString("type");
            switch (fieldType) {
                case "multilang":
                    type.addProperty(new DynamicProperty(type, key, "multilang", null));
                    break;
                case "basedata":
                case "org":
                case "user":
                    type.addProperty(new DynamicComplexProperty(type, key, reference(field)));
                    break;
                case "parent":
                    type.addProperty(new ParentBasedataProp(type, key, main.getName()));
                    break;
                case "mulbasedata":
                case "attachment":
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty(rowType, "pkid", "pk", null));
                    rowType.addProperty(new DynamicComplexProperty(rowType, "fbasedataid", reference(field)));
                    rowType.addProperty(new DynamicProperty(rowType, "fbasedataid_id", "object", null));
                    type.addProperty(new DynamicCollectionProperty(type, key, rowType, reference(field)));
                    break;
                case "entry":
                case "subentry":
                    DynamicObjectType entryType = "subentry".equals(fieldType) ? new SubEntryType(key) : new DynamicObjectType(key);
                    entryType.addProperty(new DynamicProperty(entryType, "id", "pk", null));
                    entryType.addProperty(new DynamicProperty(entryType, "seq", "integer", null));
                    addFields(main, entryType, field.getJSONArray("fields"));
                    main.getAllEntities().put(key, entryType);
                    type.addProperty(new DynamicCollectionProperty(type, key, entryType, null));
                    break;
                default:
                    type.addProperty(new DynamicProperty(type, key, fieldType, field.get("default")));
            }
        }
    }

    /** The number of the referenced entity; the metadata may name it by number or by metadata id. */
    private static String reference(JSONObject field) {
        String ref = field.getString("ref");
        if (ref == null) {
            ref = "org".equals(field.getString("type")) ? "bos_org"
                    : "attachment".equals(field.getString("type")) ? "bd_attachment" : "bos_user";
        }
        String number = MetadataDao.getNumberById(ref);
        return number == null ? ref : number;
    }
}
