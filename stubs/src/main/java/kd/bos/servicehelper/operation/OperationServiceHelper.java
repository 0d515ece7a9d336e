// Stand-in for the absent platform: runs an entity operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    /** idsOrEntities holds primary keys or DynamicObjects; the operation is read from the metadata file. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] idsOrEntities,
            OperateOption option) {
        JSONObject meta = EntityMetadataCache.getRawMeta(entityNumber);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
        if (op == null) {
            throw new IllegalArgumentException("unknown operation " + operationKey + " of " + entityNumber);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("type", op.getString("type"));
        operateMeta.put("entity", entityNumber);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names(op, "plugins")) {
            AbstractOperationServicePlugIn plugin = create(name);
            plugin.initialize(operateMeta, opt, result);
            plugins.add(plugin);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        String stopMessage = null;
        try {
            stopMessage = run(operationKey, entityNumber, op, idsOrEntities, opt, result, plugins, valid);
        } catch (KDException e) {
            stopMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        boolean stopped = stopMessage != null;
        List<OperateErrorInfo> errors = result.getAllErrorOrValidateInfo();
        result.setSuccess(!stopped && !valid.isEmpty() && errors.isEmpty());
        if (stopped) {
            result.getSuccessPkIds().clear();
        }
        String firstError = errors.isEmpty() ? null : errors.get(0).getMessage();
        result.setMessage(stopped && !stopMessage.isEmpty() ? stopMessage : firstError);
        if (!stopped && !valid.isEmpty()) {
            publish(entityNumber, operationKey, result.getSuccessPkIds());
        }
        return result;
    }

    /** Runs the steps in host order; returns null when the operation went through, else the stop message. */
    private static String run(String key, String entity, JSONObject op, Object[] idsOrEntities, OperateOption opt,
            OperationResult result, List<AbstractOperationServicePlugIn> plugins, List<ExtendedDataEntity> valid) {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        List<DynamicObject> objects = new ArrayList<>();
        for (Object o : idsOrEntities == null ? new Object[0] : idsOrEntities) {
            DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : MemoryStore.find(entity, o);
            if (obj != null) {
                objects.add(obj);
                valid.add(new ExtendedDataEntity(obj));
            }
        }

        List<AbstractValidator> validators = new ArrayList<>();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators, objects.toArray(new DynamicObject[0]));
        plugins.forEach(p -> p.onAddValidators(addValidators));
        for (String name : names(op, "validators")) {
            validators.add(create(name));
        }
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setContext(key, opt);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            valid.removeIf(validator.getErrorDataEntities()::contains);
            ValidateResult vr = validator.getValidateResult();
            if (!vr.isSuccess()) {
                result.getValidateResult().addValidateError(vr.getValidatorKey(), vr);
                vr.getAllErrorInfo().forEach(result::addErrorInfo);
            }
        }
        if (valid.isEmpty()) {
            return null;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return before.getCancelMessage() == null ? "" : before.getCancelMessage();
            }
        }
        DynamicObject[] data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
            if (begin.isCancelOperation()) {
                return "";
            }
        }
        // No database transaction is opened here. If a plug-in throws KDException in
        // endOperationTransaction, the store keeps what act already wrote. The platform rolls its
        // transaction back instead.
        List<DynamicObject> added = act(op.getString("type"), entity, data);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
        plugins.forEach(p -> p.endOperationTransaction(end));
        // new objects count as from the database once the transaction has ended
        added.forEach(o -> o.getDataEntityState().setFromDatabase(true));
        for (DynamicObject o : data) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(key, valid);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return null;
    }

    /** The type's own action; returns the objects a save added (kept "not from the database" until the end hook). */
    private static List<DynamicObject> act(String type, String entity, DynamicObject[] data) {
        List<DynamicObject> added = new ArrayList<>();
        switch (type) {
            case "save":
                for (DynamicObject o : data) {
                    if (!o.getDataEntityState().getFromDatabase()) {
                        added.add(o);
                    }
                }
                SaveServiceHelper.save(data);
                added.forEach(o -> o.getDataEntityState().setFromDatabase(false));
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : data) {
                    pks.add(o.getPkValue());
                }
                DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", pks)});
                break;
            case "enable":
            case "disable":
                // only the status is written: plug-ins may have stored other changes of these users already
                String value = "enable".equals(type) ? "1" : "0";
                for (DynamicObject o : data) {
                    o.set("enable", value);
                    DynamicObject stored = MemoryStore.find(entity, o.getPkValue());
                    if (stored != null) {
                        stored.set("enable", value);
                        SaveServiceHelper.save(new DynamicObject[] {stored});
                    }
                }
                break;
            default:
                break;
        }
        return added;
    }

    /** Hands the rows that went through to the event plug-ins subscribed to this entity and operation. */
    private static void publish(String entity, String key, List<Object> pks) {
        JSONArray events = EntityMetadataCache.getRawEvents();
        for (int i = 0; i < events.size(); i++) {
            JSONObject sub = events.getJSONObject(i);
            if (entity.equalsIgnoreCase(sub.getString("entity")) && names(sub, "operations").contains(key)) {
                List<String> keys = new ArrayList<>();
                pks.forEach(pk -> keys.add(String.valueOf(pk)));
                IEventServicePlugin plugin = create(sub.getString("plugin"));
                try {
                    plugin.handleEvent(new EntityEvent(entity, key, keys));
                } catch (RuntimeException e) {
                    // the host delivers events after the operation: a failing subscriber does not undo it
                    LOG.error("event plug-in " + sub.getString("plugin") + " failed", e);
                }
            }
        }
    }

    private static List<String> names(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
