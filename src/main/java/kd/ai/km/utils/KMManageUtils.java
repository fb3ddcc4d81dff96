/*
 * Resolves the entity numbers configured on a knowledge-base manager record, given the manager's
 * number. Each method queries a single id field from the manager entity and looks that id up in
 * the entity metadata cache. It then returns the entity type's name. The three methods differ only
 * in which field they read: the knowledge entity, the QA entity or the group entity.
 */
package kd.ai.km.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMManageUtils {
    /**
     * Field names on the manager entity; the last three each hold the metadata id of another
     * entity.
     */
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_KM_ENTITY_ID = "kmentityid";
    private static final String PROP_QA_KM_ENTITY_ID = "kmqaentityid";
    private static final String PROP_KM_GROUP_ENTITY_ID = "kmgroupentityid";

    public static String getKMEntityNumber(String kmManagerNumber) {
        // Only the one needed field is fetched, filtered by the manager's number.
        DynamicObject kmManager = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, PROP_KM_ENTITY_ID, new QFilter[]{new QFilter(PROP_NUMBER, "=", kmManagerNumber)});
        // A manager number that matches no record yields an empty string.
        if (null == kmManager){
            return "";
        }
        String kmId = kmManager.getString(PROP_KM_ENTITY_ID);
        MainEntityType kmEntityType  = EntityMetadataCache.getDataEntityTypeById(kmId);
        // The entity type's name is what is returned as its number; the two methods below follow
        // the same steps.
        return kmEntityType.getName();
    }

    public static String getKMQAEntityNumber(String kmManagerNumber) {
        DynamicObject kmManager = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, PROP_QA_KM_ENTITY_ID, new QFilter[]{new QFilter(PROP_NUMBER, "=", kmManagerNumber)});
        if (null == kmManager){
            return "";
        }
        String qaKMId = kmManager.getString(PROP_QA_KM_ENTITY_ID);
        MainEntityType qaKMEntityType  = EntityMetadataCache.getDataEntityTypeById(qaKMId);
        return qaKMEntityType.getName();
    }

    public static String getKMGroupEntityNumber(String kmManagerNumber) {
        DynamicObject kmManager = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, PROP_KM_GROUP_ENTITY_ID, new QFilter[]{new QFilter(PROP_NUMBER, "=", kmManagerNumber)});
        if (null == kmManager){
            return "";
        }
        String kmGroupId = kmManager.getString(PROP_KM_GROUP_ENTITY_ID);
        MainEntityType kmGroupEntityType  = EntityMetadataCache.getDataEntityTypeById(kmGroupId);
        return kmGroupEntityType.getName();
    }
}
