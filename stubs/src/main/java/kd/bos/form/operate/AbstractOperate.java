// Stand-in for the host platform: an operation of an entity, run as the entity metadata declares it
// ("operations": [{"key", "type", "plugins"}]): its plug-ins get initialize, onPreparePropertys and onAddValidators;
// the validators (the operation's own status check first) leave out the data entities they report; then
// beforeExecuteOperationTransaction, the work on the store, and afterExecuteOperationTransaction. The work by type:
// save (a new row without a status gets status A; creator and createtime when empty; modifier and modifytime), submit (A -> B),
// audit (-> C, auditor and auditdate), unaudit (C -> A), delete, enable ("enable" 1), disable ("enable" 0);
// donothing and the form-only types (new, refresh, close) do nothing on the store.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Plug-ins, validators and store writes run one after another with no transaction, so an exception
 * partway leaves earlier saves or deletes in the store, unlike the platform, which rolls the
 * operation's transaction back.
 */
public class AbstractOperate {
    private static final Log LOG = LogFactory.getLog(AbstractOperate.class);
    private static final List<String> TYPES = Arrays.asList("save", "submit", "audit", "unaudit", "delete", "enable",
            "disable", "donothing", "new", "refresh", "close");

    private String entityNumber;
    private String operateKey;
    private String operationType;
    private boolean statusCheck = true;
    private List<String> plugIns = new ArrayList<>();
    private OperateOption option;

    /**
     * The operation of this key as the entity declares it (the entity named by number or metadata id). An operation
     * key the entity does not declare but that names a type (save, delete ..) runs as that type without plug-ins.
     */
    public static AbstractOperate create(String entityNumber, String operateKey, OperateOption option) {
        String number = entityNumber;
        JSONObject meta = MetadataDao.getMetadataByNumber(entityNumber);
        if (meta == null && MetadataDao.getMetadataById(entityNumber) != null) {
            meta = MetadataDao.getMetadataById(entityNumber);
            number = meta.getString("number");
        }
        JSONObject operation = null;
        JSONArray operations = meta == null ? null : meta.getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            if (operateKey != null && operateKey.equals(operations.getJSONObject(i).getString("key"))) {
                operation = operations.getJSONObject(i);
            }
        }
        String type = operation != null ? operation.getString("type") : TYPES.contains(operateKey) ? operateKey : null;
        AbstractOperate operate = "save".equals(type) ? new Save() : "submit".equals(type) ? new Submit()
                : "donothing".equals(type) ? new Donothing() : new FormOperate();
        operate.entityNumber = number;
        operate.operateKey = operateKey;
        operate.operationType = type;
        operate.statusCheck = operation == null || !Boolean.FALSE.equals(operation.getBoolean("statusCheck"));
        JSONArray plugIns = operation == null ? null : operation.getJSONArray("plugins");
        if (plugIns != null) {
            operate.plugIns = plugIns.toJavaList(String.class);
        }
        operate.option = option == null ? OperateOption.create() : option;
        return operate;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The number of the entity the operation runs on. */
    public String getEntityId() {
        return entityNumber;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Runs the operation on these data entities; the result carries the errors and the keys done. */
    public OperationResult execute(DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        DynamicObject[] entities = dataEntities == null ? new DynamicObject[0] : dataEntities;
        if (operationType == null) {
            return fail(result, "The operation " + operateKey + " is not declared on " + entityNumber + ".");
        }
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<AbstractOperationServicePlugIn> plugInObjects = new ArrayList<>();
            for (String className : plugIns) {
                AbstractOperationServicePlugIn plugIn =
                        (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.setContext(entityType, operateKey, option);
                plugInObjects.add(plugIn);
            }
            for (AbstractOperationServicePlugIn plugIn : plugInObjects) {
                plugIn.initialize(new InitOperationArgs(operateKey));
            }
            // The fields plug-ins add here are never read, so the data entities go on exactly as
            // the caller passed them, unlike the platform, which loads the prepared fields into
            // the operation's data entities.
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugInObjects) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            if (statusCheck && entityType.getProperty("status") != null) {
                validatorArgs.addValidator(new StatusValidator());
            }
            for (AbstractOperationServicePlugIn plugIn : plugInObjects) {
                plugIn.onAddValidators(validatorArgs);
            }
            List<DynamicObject> valid = validate(validatorArgs.getValidators(), entities, result);
            if (valid == null || (entities.length > 0 && valid.isEmpty())) {
                return fail(result, null);
            }
            DynamicObject[] validEntities = valid.toArray(new DynamicObject[0]);
            // Only beforeExecuteOperationTransaction and afterExecuteOperationTransaction are
            // raised here, unlike the platform, which also calls the plug-ins'
            // beginOperationTransaction and endOperationTransaction around the work.
            for (AbstractOperationServicePlugIn plugIn : plugInObjects) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operateKey, validEntities));
            }
            DynamicObject[] done = doOperate(entityType, validEntities, result);
            for (AbstractOperationServicePlugIn plugIn : plugInObjects) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, done));
            }
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            LOG.error("Operation " + operateKey + " of " + entityNumber + " failed.", cause);
            String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, message, null));
            return fail(result, null);
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            return fail(result, null);
        }
        result.setSuccess(true);
        result.setMessage("Operation " + operateKey + " succeeded.");
        return result;
    }

    /** The data entities no validator reported, or null when a fatal error stops the operation. */
    private List<DynamicObject> validate(List<AbstractValidator> validators, DynamicObject[] entities, OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(entities));
        for (AbstractValidator validator : validators) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(valid.get(i), i);
            }
            validator.initialize(entityNumber, operateKey, option, extended);
            validator.validate();
            boolean fatal = false;
            for (OperateErrorInfo info : validator.getValidateResult()) {
                result.addErrorInfo(info);
                fatal |= OperateErrorInfo.FATAL_ERROR.equals(info.getLevel());
            }
            for (ExtendedDataEntity reported : validator.getReportedEntities()) {
                valid.removeIf(entity -> reported != null && entity == reported.getDataEntity());
            }
            if (fatal) {
                return null;
            }
        }
        return valid;
    }

    private DynamicObject[] doOperate(MainEntityType entityType, DynamicObject[] entities, OperationResult result) {
        List<DynamicObject> done = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject entity : entities) {
            Object pk = entity.getPkValue();
            switch (operationType) {
                case "save":
                    if (isEmptyKey(pk) || DataStore.load(entityNumber, pk) == null) {
                        setIfPresent(entity, "status", "A", false);
                        setIfPresent(entity, "creator", userId, false);
                        setIfPresent(entity, "createtime", new Date(), false);
                    }
                    setIfPresent(entity, "modifier", userId, true);
                    setIfPresent(entity, "modifytime", new Date(), true);
                    DataStore.save(entity);
                    break;
                case "submit":
                case "audit":
                case "unaudit":
                case "enable":
                case "disable":
                    DynamicObject stored = isEmptyKey(pk) ? null : DataStore.load(entityNumber, pk);
                    if (stored == null) {
                        result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, "The data of key " + pk + " does not exist.", pk));
                        continue;
                    }
                    for (DynamicObject target : new DynamicObject[]{entity, stored}) {
                        changeStatus(target, userId);
                    }
                    DataStore.save(stored);
                    break;
                case "delete":
                    if (isEmptyKey(pk) || DataStore.delete(entityNumber, new QFilter[]{new QFilter("id", "=", pk)}) == 0) {
                        result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, "The data of key " + pk + " does not exist.", pk));
                        continue;
                    }
                    break;
                default:
                    break;
            }
            done.add(entity);
            result.getSuccessPkIds().add(entity.getPkValue());
        }
        return done.toArray(new DynamicObject[0]);
    }

    private void changeStatus(DynamicObject target, long userId) {
        switch (operationType) {
            case "submit":
                setIfPresent(target, "status", "B", true);
                break;
            case "audit":
                setIfPresent(target, "status", "C", true);
                setIfPresent(target, "auditor", userId, true);
                setIfPresent(target, "auditdate", new Date(), true);
                break;
            case "unaudit":
                setIfPresent(target, "status", "A", true);
                setIfPresent(target, "auditor", null, true);
                setIfPresent(target, "auditdate", null, true);
                break;
            case "enable":
                setIfPresent(target, "enable", "1", true);
                break;
            default:
                setIfPresent(target, "enable", "0", true);
        }
        setIfPresent(target, "modifier", userId, true);
        setIfPresent(target, "modifytime", new Date(), true);
    }

    /** Sets the field when the entity has it; unless overwrite, only when it holds no value yet. */
    private static void setIfPresent(DynamicObject entity, String field, Object value, boolean overwrite) {
        if (entity.getDynamicObjectType().getProperty(field) != null && (overwrite || isEmptyKey(entity.get(field)))) {
            entity.set(field, value);
        }
    }

    private static boolean isEmptyKey(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    private OperationResult fail(OperationResult result, String message) {
        if (message != null) {
            result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, message, null));
        }
        StringBuilder text = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> text.append(text.length() == 0 ? "" : "\n").append(info.getMessage()));
        result.setSuccess(false);
        result.setMessage(text.toString());
        return result;
    }

    /** The operation's own check of the bill status (off when the operation declares "statusCheck": false): submit needs A, audit needs not C, unaudit needs C, delete needs not C. */
    private class StatusValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String status = dataEntity.getDataEntity().getString("status");
                String error = null;
                // Audit refuses only status C, so a saved but unsubmitted bill (A) passes this
                // check, unlike the platform, whose audit needs a submitted bill (B).
                if ("submit".equals(operationType) && ("B".equals(status) || "C".equals(status))) {
                    error = "B".equals(status) ? "The data is submitted already." : "The data is audited already.";
                } else if ("audit".equals(operationType) && "C".equals(status)) {
                    error = "The data is audited already.";
                } else if ("unaudit".equals(operationType) && !"C".equals(status)) {
                    error = "Only audited data can be unaudited.";
                } else if ("delete".equals(operationType) && "C".equals(status)) {
                    error = "Audited data cannot be deleted.";
                }
                if (error != null) {
                    addErrorMessage(dataEntity, error);
                }
            }
        }
    }
}
