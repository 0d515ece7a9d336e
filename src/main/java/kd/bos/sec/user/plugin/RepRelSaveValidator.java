/*
 * Checks a batch of report-relation records before save, per report type, in three passes run by
 * validate. The first pass walks the batch in order. It rejects records whose position or report
 * type was edited after loading, records that name their own position as superior, and records
 * that close a superior loop with earlier batch records. Records that pass are grouped by report
 * type and position, and duplicates within the batch are flagged. The second pass checks the
 * grouped records against stored relations for loops and for chains that do not link into the
 * stored hierarchy. The third pass flags positions that already have another stored relation under
 * the type.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 职位汇报关系校验器，该类会校验如下几项：
 * 1.对于同一个汇报关系类型，下级职位是否已经有设置
 * 2.互为上下级
 *
 */
public class RepRelSaveValidator extends AbstractValidator {

    private static final String REPORT_TYPE = "reporttype";
    private static final String REPORT_TYPE_NAME = "reporttype.name";
    private static final String POSITION_NUMBER = "position.number";
    private static final String SUPERIOR_POSITION = "superiorposition";
    private static final String POSITION = "position";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";

    /**
     * The .id paths are read from records loaded by report type; the hierarchy checks treat a
     * superior id of 0 as the top of a chain.
     */
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String REPORT_TYPE_ID = "reporttype.id";

    @Override
    public void validate() {

        // Filled only by validateData as report type id to position id to the batch record that
        // passed the first pass; both later passes read only these records, so a record rejected
        // there is never compared with stored data.
        Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap = new HashMap<>();
        validateData(reportRelationMap);

        //互为上下级。保存时可能存在，数据库中存在互为上下级关系
        validatorMutualSuperiors(reportRelationMap);

        //校验数据库中的数据是否存在
        validateDataBase(reportRelationMap);
    }

    private void validateData(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap) {
        // Per report type, maps position id to superior id (0 when there is none) for the batch
        // records accepted so far. Because it grows as the loop advances, each record is checked
        // for loops only against the records before it.
        Map<Long, Map<Long, Long>> existsReportRelationMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject reportRelationObj = extendedDataEntity.getDataEntity();
            DynamicObject superiorPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
            DynamicObject positionObj = reportRelationObj.getDynamicObject(POSITION);
            DynamicObject reportTypeObj = reportRelationObj.getDynamicObject(REPORT_TYPE);
            // Records without a report type or a position are skipped here and get no error from
            // any pass.
            if (reportTypeObj == null || positionObj == null) {
                continue;
            }

            // Both checks run for every record, so one record can collect both errors; it is
            // grouped only if neither check failed.
            boolean isChange = validateIsChange(reportRelationObj, extendedDataEntity);

            boolean has = validatorSuperiorPosition(extendedDataEntity, existsReportRelationMap);
            if (has && !isChange) {
                long reportTypeId = reportTypeObj.getLong("id");
                Map<Long, ExtendedDataEntity> positionIdMap = reportRelationMap
                        .computeIfAbsent(reportTypeId, k -> new HashMap<>(this.dataEntities.length));
                Map<Long, Long> superiorIdMap = existsReportRelationMap.computeIfAbsent(reportTypeId,
                        k -> new HashMap<>(this.dataEntities.length));
                long positionId = positionObj.getLong("id");
                // When the same position appears twice under one report type in the batch, the
                // later record is checked against the earlier one. The map then keeps the later
                // record, so a third duplicate is compared with the second.
                ExtendedDataEntity dataEntity = positionIdMap.get(positionId);
                if (dataEntity != null) {
                    DynamicObject existsReportRelationObj = dataEntity.getDataEntity();
                    validateUnique(extendedDataEntity, existsReportRelationObj);
                }

                positionIdMap.put(positionId, extendedDataEntity);
                // Recording 0 for a missing superior ends the upward walk in
                // validatorMutualSuperiorsDataBase at this position.
                superiorIdMap.put(positionId, null == superiorPositionObj ? 0 : superiorPositionObj.getLong("id"));

            }
        }
    }

    private boolean validateIsChange(DynamicObject reportRelationObj, ExtendedDataEntity extendedDataEntity) {
        // Only records loaded from the database can have had their position or report type
        // changed, so new records always pass.
        boolean fromDatabase = reportRelationObj.getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            return false;
        }

        // The dirty property list is matched as text against column names. A position change is
        // reported ahead of a report type change, and only one of the two errors is added.
        String dirtyProperties = reportRelationObj.getDataEntityState().GetDirtyProperties(false).toString();
        if (dirtyProperties.contains("fpositionid")) {
            String msg = ResManager.getKDString("RepRelSaveValidator_0", "bos-sec-user");
            this.addErrorMessage(extendedDataEntity, msg);
            return true;
        } else if (dirtyProperties.contains("freporttypeid")) {
            String msg = ResManager.getKDString("RepRelSaveValidator_1", "bos-sec-user");
            this.addErrorMessage(extendedDataEntity, msg);
            return true;
        }
        return false;

    }

    private boolean validatorSuperiorPosition(ExtendedDataEntity extendedDataEntity,
                                              Map<Long, Map<Long, Long>> existsReportRelationMap) {
        DynamicObject reportRelationObj = extendedDataEntity.getDataEntity();
        DynamicObject superiorPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
        DynamicObject positionObj = reportRelationObj.getDynamicObject(POSITION);
        DynamicObject reportTypeObj = reportRelationObj.getDynamicObject(REPORT_TYPE);
        // Returns true for records missing these references, but validateData has already skipped
        // such records before it calls this.
        if (reportTypeObj == null || positionObj == null) {
            return true;
        }

        long reportTypeId = reportTypeObj.getLong("id");
        long positionID = positionObj.getLong("id");
        // Null until an earlier batch record of this report type has been accepted; while it is
        // null, the loop check below is skipped.
        Map<Long, Long> reportRelationMap = existsReportRelationMap.get(reportTypeId);
        if (superiorPositionObj != null) {
            long superiorPositionID = superiorPositionObj.getLong("id");
            // Example: position 5 with superior 5 is rejected at once, without looking at any map.
            if (superiorPositionID == positionID) {
                String msg = String.format(ResManager.getKDString("RepRelSaveValidator_2", "bos-sec-user"),
                        reportTypeObj.getString("name"), positionObj.getString("number"));
                this.addErrorMessage(extendedDataEntity, msg);
                return false;
            } else if (!CollectionUtils.isEmpty(reportRelationMap)
                    && validatorMutualSuperiorsDataBase(existsReportRelationMap, reportTypeId, superiorPositionID,
                    positionID)) {
                // The error text differs for stored and new records; getMsg chooses it.
                String msg = getMsg(extendedDataEntity.getDataEntity().getDataEntityState().getFromDatabase());
                this.addErrorMessage(extendedDataEntity, msg);
                return false;
            }
        }
        return true;
    }

    private void validatorMutualSuperiors(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap) {
        if (reportRelationMap.isEmpty()) {
            return;
        }

        // Built from stored relations; each batch record's pending superior joins it once the record
        // passes the loop walk, so later walks follow the hierarchy as it would be saved.
        Map<Long, Map<Long, Long>> existsReportRelationMap = new HashMap<>(reportRelationMap.size());
        QFilter[] qFilter = new QFilter[]{new QFilter(REPORT_TYPE_ID, "in", reportRelationMap.keySet())};
        // Loads every stored relation of the batch's report types; a null result skips both
        // hierarchy checks for the whole batch.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                qFilter);
        if (dynamicObjectMap == null) {
            return;
        }

        // Per report type, holds a stored relation whose superior id is 0, which is the stored top
        // of the hierarchy; if there are several, the last one iterated wins.
        Map<Long, DynamicObject> rootIdMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            long reportTypeId = dynamicObject.getLong(REPORT_TYPE_ID);
            long superiorPositionID = dynamicObject.getLong(SUPERIOR_POSITION_ID);
            if (superiorPositionID == 0) {
                rootIdMap.put(reportTypeId, dynamicObject);
            }
            long positionID = dynamicObject.getLong(POSITION_ID);
            Map<Long, Long> positionIdMap = existsReportRelationMap.computeIfAbsent(reportTypeId,
                    k -> new HashMap<>(this.dataEntities.length));
            positionIdMap.put(positionID, superiorPositionID);
        }

        validatorMutualSuperiors(existsReportRelationMap, reportRelationMap, rootIdMap);
    }

    private void validatorMutualSuperiors(Map<Long, Map<Long, Long>> existsReportRelationMap,
                                          Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap, Map<Long, DynamicObject> rootIdMap) {
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> entry : reportRelationMap.entrySet()) {
            long reportTypeId = entry.getKey();
            Map<Long, ExtendedDataEntity> positionIdMap = entry.getValue();
            for (Map.Entry<Long, ExtendedDataEntity> entryMap : positionIdMap.entrySet()) {
                // Receives at most the root position that getTopLevelPosition finds at the top of
                // this record's chain in the batch.
                List<Long> rootId = new ArrayList<>(1);
                ExtendedDataEntity positionDE = entryMap.getValue();
                DynamicObject reportTypeObj = positionDE.getDataEntity().getDynamicObject(REPORT_TYPE);
                DynamicObject superiorPositionObj = positionDE.getDataEntity().getDynamicObject(SUPERIOR_POSITION);
                if (superiorPositionObj == null) {
                    continue;
                }
                //直接上级是否为下级
                long superiorPositionID = superiorPositionObj.getLong("id");
                // Walks the stored chain upward from the new superior; reaching this record's own
                // position means the two positions would be each other's superiors. Example:
                // stored 7 reports to 9; saving 9 with superior 7 walks 7 to 9 and adds the error.
                if (validatorMutualSuperiorsDataBase(existsReportRelationMap, reportTypeId, superiorPositionID,
                        entryMap.getKey())) {
                    String msg = getMsg(positionDE.getDataEntity().getDataEntityState().getFromDatabase());
                    this.addErrorMessage(positionDE, msg);
                } else if (existsReportRelationMap.get(reportTypeId) != null) {
                    existsReportRelationMap.get(reportTypeId).put(entryMap.getKey(), superiorPositionID);
                }

                // Follows superiors through the batch until the chain leaves it. Returns the first
                // superior outside the batch, or 0 when the chain ends at a batch record with no
                // superior, whose position is then added to rootId.
                long topLevelPositionId = getTopLevelPosition(reportRelationMap, reportTypeId, superiorPositionID,
                        rootId);

                // If the loop check above also failed, a failing chain adds a second error to the
                // same record.
                if (!validatorIsExistSuperiorReportRelation(existsReportRelationMap, rootIdMap, rootId, reportTypeId,
                        topLevelPositionId)) {
                    this.addErrorMsg(reportTypeObj, positionDE);
                }
            }
        }
    }

    private boolean validatorMutualSuperiorsDataBase(Map<Long, Map<Long, Long>> existsReportRelationMap,
                                                     long reportTypeId, long superiorPositionID, long positionID) {

        // With no stored or earlier relation for this type, no loop can be found and the result is
        // false.
        if (existsReportRelationMap.isEmpty() || null == existsReportRelationMap.get(reportTypeId)) {
            return false;
        }

        boolean has = false;
        // A superior with no recorded relation ends the walk without finding a loop.
        if (null != existsReportRelationMap.get(reportTypeId).get(superiorPositionID)) {
            long superId = existsReportRelationMap.get(reportTypeId).get(superiorPositionID);
            // Recurses one level up per step; the walk ends at a 0 superior, at a missing entry,
            // or at this position.
            if (superId != 0L && superId != positionID) {
                has = validatorMutualSuperiorsDataBase(existsReportRelationMap, reportTypeId, superId, positionID);
            }
            if (superId != 0L && superId == positionID) {
                has = true;
            }
        }
        return has;
    }

    private long getTopLevelPosition(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap, long reportTypeId,
                                     long superiorPositionID, List<Long> rootId) {
        Map<Long, ExtendedDataEntity> typeMap = reportRelationMap.get(reportTypeId);
        if (typeMap == null) {
            return superiorPositionID;
        }
        //是否存在上级职位
        ExtendedDataEntity extendedDataEntity = typeMap.get(superiorPositionID);
        // The walk stops at the first superior that is not itself a batch record of this type and
        // returns that id unchanged.
        if (extendedDataEntity == null) {
            return superiorPositionID;
        }

        DynamicObject superiorPositionObj = extendedDataEntity.getDataEntity().getDynamicObject(SUPERIOR_POSITION);
        // Recurses through the batch superior's own superior, so the top of the whole chain
        // decides the result.
        if (superiorPositionObj != null) {
            superiorPositionID = superiorPositionObj.getLong("id");
            superiorPositionID = getTopLevelPosition(reportRelationMap, reportTypeId, superiorPositionID, rootId);
            return superiorPositionID;
        }
        DynamicObject positionObj = extendedDataEntity.getDataEntity().getDynamicObject(POSITION);
        if (positionObj != null) {
            // The chain ends in the batch at a record with no superior, so the batch supplies a
            // new root; its position is recorded for the root comparison.
            rootId.add(positionObj.getLong("id"));
        }
        return 0L;
    }

    private boolean validatorIsExistSuperiorReportRelation(Map<Long, Map<Long, Long>> existsReportRelationMap,
                                                           Map<Long, DynamicObject> rootIdMap, List<Long> rootId, long reportTypeId, long superiorPositionId) {
        // A chain that leaves the batch must attach to a position that already has a stored
        // relation under this type. Example: batch record 3 reports to 4, 4 is not in the batch,
        // and no stored relation has position 4, so this returns false and the record gets the
        // error.
        if (superiorPositionId != 0) {
            if (existsReportRelationMap.get(reportTypeId) == null) {
                return false;
            }
            return existsReportRelationMap.get(reportTypeId).get(superiorPositionId) != null;
        }

        // With no stored relations for the type, a new root in the batch is accepted.
        if (existsReportRelationMap.get(reportTypeId) == null) {
            return true;
        }

        // Otherwise the new root must be the position of the stored root; with no stored root, no
        // position on it, or a different position, the chain is rejected.
        DynamicObject dynamicObject = rootIdMap.get(reportTypeId);
        if (dynamicObject == null) {
            return false;
        }
        DynamicObject positionObj = dynamicObject.getDynamicObject(POSITION);
        if (positionObj == null) {
            return false;
        }
        if (rootId.isEmpty()) {
            return false;
        }
        long positionId = positionObj.getLong("id");
        // Only the first collected root is compared.
        return rootId.get(0) == positionId;
    }

    private void validateDataBase(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap) {

        if (reportRelationMap.isEmpty()) {
            return;
        }

        // The position number is selected only for the error text built in validateUnique.
        String selectFields = "id,position,position.number";

        //操作的是某个汇报关系类型下的某个职位
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> entry : reportRelationMap.entrySet()) {

            // Runs one query per report type, limited to the positions grouped for that type.
            QFilter positionFilter = new QFilter(POSITION, "in", entry.getValue().keySet());
            QFilter reportTypeFilter = new QFilter(REPORT_TYPE, "=", entry.getKey());
            QFilter[] filters = {positionFilter, reportTypeFilter};

            // 查询出来汇报关系
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BOS_REPORT_RELATION,
                    selectFields, filters, null);
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                continue;
            }

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Query rows are mapped back to the batch record by position id.
                ExtendedDataEntity extendedDataEntity = entry.getValue().get(dynamicObject.getLong(POSITION));
                if (extendedDataEntity == null) {
                    continue;
                }
                // 将校验数据和查询出来的数据进行对比,如果参数id与查询出来的id不相等,代表该汇报关系类型下已存在该职位的汇报关系
                validateUnique(extendedDataEntity, dynamicObject);
            }
        }
    }

    private void validateUnique(ExtendedDataEntity extendedDataEntity, DynamicObject existsReportRelationObj) {
        long id = extendedDataEntity.getDataEntity().getLong("id");
        long existsId = existsReportRelationObj.getLong("id");
        // Equal ids mean the row found is the record being saved, so editing a stored relation
        // does not clash with itself.
        if (id != existsId) {
            Object positionNumber = existsReportRelationObj.get(POSITION_NUMBER);
            // If the other record has no position number, no error is added.
            if (positionNumber == null) {
                return;
            }
            Object reportTypeName = extendedDataEntity.getDataEntity().get(REPORT_TYPE_NAME);
            String msg = String.format(ResManager.getKDString("RepRelSaveValidator_5", "bos-sec-user"),
                    reportTypeName, positionNumber);
            this.addErrorMessage(extendedDataEntity, msg);
        }
    }

    private String getMsg(boolean isComeFromDateBase) {

        // Uses key 7 for records loaded from the database and key 8 for new ones.
        String msg = ResManager.getKDString("RepRelSaveValidator_7", "bos-sec-user");
        if (!isComeFromDateBase) {
            msg = ResManager.getKDString("RepRelSaveValidator_8", "bos-sec-user");
        }
        return msg;

    }

    /**
     * Used when a superior chain does not link into the stored hierarchy of the report type; the
     * message includes the report type name.
     */
    private void addErrorMsg(DynamicObject reportTypeObj, ExtendedDataEntity positionDE) {
        String msg = String.format(ResManager.getKDString("RepRelSaveValidator_9", "bos-sec-user"),
                reportTypeObj.getString("name"));
        this.addErrorMessage(positionDE, msg);
    }

}
