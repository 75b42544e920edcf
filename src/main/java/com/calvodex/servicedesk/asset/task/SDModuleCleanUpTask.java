/*
 * Scheduled cleanup that removes expired records from web-tab custom modules under three features:
 * auto_delete, trash and inactive. For each feature it visits every helpdesk portal and then the
 * main account, switching the thread-local helpdesk id before each visit. For each module it
 * picks, getInstanceIds selects up to 25 expired ids. deleteRecords(module, id) then soft-deletes
 * linked attachments and media, recursively deletes child records of other referenced modules,
 * queues a report deletion and removes the primary row. The thread-local helpdesk id is shared
 * state, and it is restored after each feature run.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Task engine job; it keeps no fields besides the logger, so all per-run state lives in the
 * thread-local helpdesk id and local variables.
 */
public class SDModuleCleanUpTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(SDModuleCleanUpTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO,"SDModuleCleanUpTask ---> executeTask() called ... ");
        // Each feature call catches its own exceptions, so a failure while handling auto_delete
        // still lets trash and inactive run.
        deleteRecords("auto_delete");
        deleteRecords("trash");
        deleteRecords("inactive");
        LOGGER.log(Level.INFO,"SDModuleCleanUpTask ---> finished ... ");
    }

    /**
     * The loop sits inside one try block, so an exception in any portal skips the remaining
     * portals and the main-account pass for this feature only. The caller's helpdesk id is
     * captured first because deleteInstancesForPortal overwrites the thread-local value, and the
     * finally block puts it back even on failure.
     */
    private void deleteRecords(String featureName) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            LOGGER.log(Level.INFO, "Deleting records for " + featureName);
            Map<Long, String> portals = MDHSettings.getInstance().getHelpdeskDetails();
            for (Long portalId : portals.keySet()) {
                LOGGER.log(Level.INFO, "Deleting records for portal [{0}]", portals.get(portalId));
                deleteInstancesForPortal(portalId, featureName);
                LOGGER.log(Level.INFO, "Record delete for portal [{0}] completed", portals.get(portalId));
            }
            //Delete for main account
            deleteInstancesForPortal(null, featureName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting records in "+featureName);
            ex.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    /**
     * Sets the thread-local helpdesk before any module lookup so that all queries run against the
     * given portal, or the main account when portalId is null.
     */
    private void deleteInstancesForPortal(Long portalId,String featureName) throws Exception {
        MDHThreadLocal.setHelpdeskId(portalId);
        List<SDModule> moduleList=new ArrayList<SDModule>();
        // The inactive feature is not looked up as an enabled feature; it runs over every custom
        // configuration returned for the argument true.
        if(!"inactive".equals(featureName)) {
            moduleList = SDModuleUtil.getFeatureEnabledModules(featureName);
        }
        else {
            moduleList = SDModuleUtil.getCustomConfigurations(true);
        }
        for (SDModule module : moduleList) {
            // Only WEB_TAB modules are cleaned; others are only logged as completed.
            if (module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB) {
                LOGGER.log(Level.INFO, "Deleting trashed records for module [{0}]", module.getDisplayValue());
                // At most 25 ids come back per call, so a module with more expired rows is trimmed
                // over several runs.
                List<Long> instanceIds = getInstanceIds(module, featureName);
                if (instanceIds != null && !instanceIds.isEmpty()) {
                    for (Long instanceId : instanceIds) {
                        deleteRecords(module, instanceId);
                        // For lucene-enabled modules the index entry is updated after the database
                        // delete, using the module id found from the lower-cased primary table
                        // name.
                        if (module.isFeatureEnabled("lucene")) {
                            String primaryTable = module.getIdentifierField().getTableName().toLowerCase();
                            LuceneIndexUtil.getInstance().handleIndexRecord(LuceneIndexUtil.getInstance().getModuleId(primaryTable), instanceId, 3L);
                        }
                    }
                }
            }
            LOGGER.log(Level.INFO, "Records deletion for module [{0}] completed", module.getDisplayValue()+" feature "+featureName);
        }
    }

    /**
     * Builds one select per feature and returns an empty list when no branch applies, for example
     * trash on an entity without deleted_time, inactive without an inactive field, or any other
     * feature name.
     */
    private List<Long> getInstanceIds(SDModule module,String featureName) {
        List<Long> instanceIds = new ArrayList<Long>();
        Entity entity = Entity.getByName(module.getName());
        Field idField = entity.getIdentifierField();
        Field deletedTimeField = EntityFields.getFieldByName(entity, "deleted_time");
        Field createdTimeField = EntityFields.getFieldByName(entity, "created_time");
        Field updatedTimeField = EntityFields.getFieldByName(entity, "updated_time");
        Field inactiveField = EntityFields.getFieldByName(entity, "inactive");
        // The feature's configuration JSON supplies the expiry settings read below.
        SDFeature sdFeature = module.getFeatureMap().get(featureName);
        JSONObject configJSON = sdFeature.getConfigurations();
        // The default window is 30 days unless a branch below replaces it.
        int deleteLimit = 30;
        Long deletionCrit = null;
        SelectQuery sql = null;
        if ("trash".equals(featureName) && deletedTimeField != null) {
            // The expiry is stored as a string and parsed. For example, "7" gives a cutoff seven
            // days before now, and rows whose deleted_time is at or before that cutoff are
            // selected.
            if (!configJSON.isNull("trashed_record_expiry_in_days")) {
                deleteLimit = Integer.parseInt(configJSON.getString("trashed_record_expiry_in_days"));
            } else {
                deleteLimit=30;
            }
            deletionCrit = DateTime.getMillisBeforeDays(deleteLimit);
            Criteria trashCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), deletionCrit, QueryConstants.LESS_EQUAL);
            sql = new SelectQueryImpl(Table.getTable(deletedTimeField.getTableName()));
            sql.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sql.addSelectColumn(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()));
            sql.setCriteria(trashCriteria);
        } else if ("auto_delete".equals(featureName)) {
            if (!configJSON.isNull("record_expiry_in_years")) {
                // Years are turned into days by multiplying by 365, so "2" gives 730 days; leap
                // days are not counted. When unset, the window is 365 days, measured from
                // created_time.
                deleteLimit = Integer.parseInt(configJSON.getString("record_expiry_in_years")) * 365;
            } else {
                deleteLimit=365;
            }
            Long deletionlimit = DateTime.getMillisBeforeDays(deleteLimit);
            Criteria createdTimeCriteria = new Criteria(Column.getColumn(createdTimeField.getTableName(), createdTimeField.getColumnName()), deletionlimit, QueryConstants.LESS_EQUAL);
            sql = new SelectQueryImpl(Table.getTable(createdTimeField.getTableName()));
            sql.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sql.addSelectColumn(Column.getColumn(createdTimeField.getTableName(), createdTimeField.getColumnName()));
            sql.setCriteria(createdTimeCriteria);
        }
        else if ("inactive".equals(featureName) && inactiveField != null) {
            // Inactive records use a fixed 30-day window on updated_time and must also have the
            // inactive flag equal to true.
            deleteLimit = 30;// Default 30
            deletionCrit = DateTime.getMillisBeforeDays(deleteLimit);
            Criteria inactiveCriteria = new Criteria(Column.getColumn(updatedTimeField.getTableName(), updatedTimeField.getColumnName()), deletionCrit, QueryConstants.LESS_EQUAL);
            inactiveCriteria = inactiveCriteria.and(new Criteria(Column.getColumn(inactiveField.getTableName(), inactiveField.getColumnName()), true, QueryConstants.EQUAL));
            sql = new SelectQueryImpl(Table.getTable(idField.getTableName()));
            sql.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sql.addSelectColumn(Column.getColumn(inactiveField.getTableName(), inactiveField.getColumnName()));
            sql.setCriteria(inactiveCriteria);
        }
        if (sql != null) {
            // Sorting ascending by id makes each batch take the lowest ids first, and the range
            // below caps the page at 25 rows.
            sql.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
            Range range = new Range(0, 25);
            sql.setRange(range);
            // try-with-resources closes the record stream; each id is read by the identifier
            // column name and cast to Long.
            try (Stream<Record> records = Records.query(sql).stream()) {
                instanceIds = records.map(record -> (Long) record.getObject(idField.getColumnName())).collect(Collectors.toList());
            }
        }
        return instanceIds;
    }



    /**
     * Recursive delete of one instance and its dependents. It walks every reference field of the
     * module, then queues a report deletion when reports are supported, and only then deletes the
     * primary row. Any exception is printed and rethrown wrapped in a RuntimeException, so the
     * caller's feature-level catch ends that feature's run.
     */
    public void deleteRecords(SDModule module, Long instanceId){

        String primaryTableName = module.getIdentifierField().getTableName();
        String primaryColumnName = module.getIdentifierField().getColumnName();

        try {
            List<Field> refEntityFields = EntityFields.getRefEntityFields(module);

            for (Field reffield : refEntityFields){

            // This branch applies only to standalone-CRUD references held in a separate mapping
            // table, one that is neither this module's primary table nor the referenced entity's
            // own table.
            if(reffield.getRefEntityName() != null && reffield.getTableName() != null && reffield.isStandaloneCRUD() && !reffield.getTableName().equals(primaryTableName) && !reffield.getTableName().equals(reffield.getRefEntity().getIdentifierField().getTableName())){

                // Attachments and media are not removed; they are flagged as deleted through a
                // join with the mapping table.
                if(reffield.getRefEntityName().equals("attachment") || reffield.getRefEntityName().equals("media")) {

                    String subEntityTableName = reffield.getRefEntity().getIdentifierField().getTableName();
                    String subEntityColumnName = reffield.getRefEntity().getIdentifierField().getColumnName();
                    // Metadata resolves which mapping-table column points back to this module's
                    // primary table, so the criteria can match rows linked to instanceId.
                    String parentCol = SDPMetaDataUtil.getReferringColumnName(primaryTableName, reffield.getTableName(), module);

                    Criteria mappingCriteria = new Criteria(new Column(reffield.getTableName(), parentCol), instanceId, QueryConstants.EQUAL);

                    // Falls back from "deleted" to "is_deleted"; if the entity has neither field,
                    // nothing is updated for this reference.
                    Field refDeleteField = reffield.getRefEntity().getFieldByName("deleted");
                    if(refDeleteField == null){
                        refDeleteField = reffield.getRefEntity().getFieldByName("is_deleted");
                    }
                    if(refDeleteField != null){
                        UpdateQuery updateQuery = new UpdateQueryImpl(subEntityTableName);
                        Join join = new Join(subEntityTableName, reffield.getTableName(), new String[]{subEntityColumnName}, new String[]{reffield.getColumnName()}, Join.LEFT_JOIN);
                        updateQuery.addJoin(join);
                        updateQuery.setCriteria(mappingCriteria);
                        updateQuery.setUpdateColumn(refDeleteField.getColumnName(), true);
                        DataAccessUtil.getInstance().update(updateQuery);
                    }
                }
                else{

                    // Other referenced entities are treated as child records: their ids are
                    // collected through the mapping table and each is deleted recursively, so
                    // nested dependents go before this row.
                    String subEntityTableName = reffield.getRefEntity().getIdentifierField().getTableName();
                    String subEntityColumnName = reffield.getRefEntity().getIdentifierField().getColumnName();
                    String parentCol = SDPMetaDataUtil.getReferringColumnName(primaryTableName, reffield.getTableName(), module);

                    Criteria mappingCriteria = new Criteria(new Column(reffield.getTableName(), parentCol), instanceId, QueryConstants.EQUAL);

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(subEntityTableName));
                    Join join = new Join(subEntityTableName, reffield.getTableName(), new String[]{subEntityColumnName}, new String[]{reffield.getColumnName()}, Join.LEFT_JOIN);

                    selectQuery.addJoin(join);
                    selectQuery.setCriteria(mappingCriteria);

                    selectQuery.addSelectColumn(new Column(subEntityTableName, subEntityColumnName));


                    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

                    List<Long> subInstanceIds = new ArrayList<Long>();
                    if(!dataObject.isEmpty()) {
                        Iterator<Row> rows = dataObject.getRows(subEntityTableName);
                        rows.forEachRemaining(row -> subInstanceIds.add(row.getLong(subEntityColumnName)));
                    }
                    if(!subInstanceIds.isEmpty()) {
                        for (Long subInstanceId : subInstanceIds) {
                            // Children whose referenced entity has no module details are skipped;
                            // their rows are left as they are.
                            if(SDModuleUtil.getModuleDetails(reffield.getRefEntityName()) != null) {
                                deleteRecords(SDModuleUtil.getModuleDetails(reffield.getRefEntityName()), subInstanceId);
                            }
                        }
                    }

                }
            }
            else if(reffield.getTableName() != null && reffield.getRefEntityName() != null && reffield.getRefEntityName().equals("attachment")){
                // Attachment references that failed the first condition, such as non-standalone
                // ones, are flagged here. Only the "deleted" field is checked, and the match uses
                // this module's primary column name on the reference field's table.
                String subEntityTableName = reffield.getRefEntity().getIdentifierField().getTableName();
                String subEntityColumnName = reffield.getRefEntity().getIdentifierField().getColumnName();
                Field refDeleteField = reffield.getRefEntity().getFieldByName("deleted");
                if(refDeleteField != null){
                    Join join = new Join(subEntityTableName, reffield.getTableName(), new String[]{subEntityColumnName}, new String[]{reffield.getColumnName()}, Join.LEFT_JOIN);
                    UpdateQuery updateQuery = new UpdateQueryImpl(subEntityTableName);
                    updateQuery.addJoin(join);
                    updateQuery.setUpdateColumn(refDeleteField.getColumnName(),true);
                    updateQuery.setCriteria(new Criteria(new Column(reffield.getTableName(), primaryColumnName), instanceId, QueryConstants.EQUAL));
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
            }

            // The report side is told about the removal by the module's plural display name and
            // the instance id.
            if(module.isReportSupported()){
                ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                zRUDFHandler.addDeleteRecord(module.getDisplayPluralName(), instanceId);
            }

            // The primary row goes last, after its links and children have been handled above.
            Criteria deleteCriteria = new Criteria(new Column(primaryTableName, primaryColumnName), instanceId, QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(deleteCriteria);
        }
        catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * There is nothing to stop: a running cleanup batch cannot be interrupted through this method.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
