/*
 * Stand-in for the host platform's operation service: runs an entity's operation on objects, with
 * the operation plug-ins bound to the operation key in the entity file ("operations", see
 * EntityMetadataCache). The pipeline: onPreparePropertys, onAddValidators, the validators (an
 * object that gets an error drops out; with none left the operation stops), then
 * beforeExecuteOperationTransaction (may cancel), for a save the new objects' ids,
 * beginOperationTransaction (may cancel the write), the write of the operation type, endOperationTransaction and
 * afterExecuteOperationTransaction. The result succeeds when no object had an error.
 *
 * Operation types: save (stores the objects, new ones get ids), delete (removes them), update
 * (writes the values they hold), enable / disable (set "enable" to 1 / 0, then update) and
 * donothing (no write). An operation key that is not bound runs as the type of the same name.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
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
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** The type of the entity's operation: its bound type, or the key itself when not bound. */
    public static String getOperationType(String entityNumber, String operationKey) {
        JSONObject operation = EntityMetadataCache.getDataEntityType(entityNumber).getOperation(operationKey);
        return operation == null || operation.getString("type") == null ? operationKey : operation.getString("type");
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String operationType = getOperationType(entityNumber, operationKey);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = createPlugins(type.getOperation(operationKey));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(operationKey, option == null ? OperateOption.create() : option, result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i, billNo(type, dataEntities[i])));
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(entityNumber, operationKey, valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            Set<Integer> failed = new HashSet<>();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                failed.add(error.getDataEntityIndex());
            }
            valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
        }
        DynamicObject[] objects = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (objects.length == 0 && dataEntities.length > 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objects);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(operationType)) {
            EntityStore.giveIds(objects);
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objects);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        if (!begin.isCancelOperation()) {
            write(type, operationType, objects);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objects);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operationKey, objects);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (ExtendedDataEntity entity : valid) {
            result.getSuccessPkIds().add(entity.getBillPkId());
            result.getBillNos().put(entity.getBillPkId(), entity.getBillNo());
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void write(MainEntityType type, String operationType, DynamicObject[] objects) {
        switch (operationType) {
            case "save":
                EntityStore.save(objects);
                break;
            case "delete":
                EntityStore.delete(type.getName(), java.util.Arrays.stream(objects).map(DynamicObject::getPkValue).toArray());
                break;
            case "enable":
            case "disable":
                for (DynamicObject object : objects) {
                    if (type.getProperties().containsKey("enable")) {
                        object.set("enable", "enable".equals(operationType) ? "1" : "0");
                    }
                }
                EntityStore.update(objects);
                break;
            case "update":
                EntityStore.update(objects);
                break;
            default:
                break;
        }
    }

    private static String billNo(MainEntityType type, DynamicObject object) {
        String property = type instanceof RefEntityType ? ((RefEntityType) type).getNumberProperty() : "billno";
        return type.getProperties().containsKey(property) ? object.getString(property) : null;
    }

    private static List<AbstractOperationServicePlugIn> createPlugins(JSONObject operation) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = operation == null ? null : operation.getJSONArray("plugins");
        if (classes != null) {
            for (Object className : classes) {
                plugins.add((AbstractOperationServicePlugIn) newInstance(className.toString()));
            }
        }
        return plugins;
    }

    /** A new instance of a plug-in class named in metadata. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, "Cannot create plug-in " + className);
        }
    }
}
