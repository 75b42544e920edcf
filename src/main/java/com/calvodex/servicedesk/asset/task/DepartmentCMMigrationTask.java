/*
 * Copies attachments stored on CMDB CI records onto their linked entity records, one help desk at
 * a time, and records the run's status in the system log and in global config. executeTask records
 * an Initiated status and switches the thread-local help desk to the default one. It then calls
 * handleDepartmentAttachementMigration, which walks the cached help desk rows and sets each one as
 * the thread-local help desk. For each, it calls handleAttachementMigrationForEachPortal, which
 * queries the attachments and hands each one to AttachmentAPIUtil. The caller's help desk is
 * restored in a finally block, and the final status is written there too.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DepartmentCMMigrationTask implements Task{
    static Logger logger = Logger.getLogger(DepartmentCMMigrationTask.class.getName());

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        logger.log(Level.INFO, "Executing DepartmentCMMigrationTask task in thread : {0}", Thread.currentThread().getName());
        // Kept so the elapsed time can be logged once the status writes in the finally block are
        // done.
        Long startTime = System.currentTimeMillis();
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Long currentHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
        // "Initiated" is written to both the system log and global config before any work starts,
        // so a run that is still in progress shows that state.
        String departmentCMMigrationStatus = "Initiated";
        String description = "";
        logger.log(Level.INFO,"Executing DepartmentCMMigrationTask : Start time : "+startTime);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Schedule","DepartmentCMMigrationTask","DepartmentCMMigrationTask schedule is initiated",null,2,2);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DepartmentCMMigrationStatus", "ASSET",departmentCMMigrationStatus,description);
            // The default help desk is the context only until the loop starts; the loop then sets
            // each help desk from the cache in turn.
            MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
            // "Completed" is set before the work call, and the catch below replaces it with
            // "Failed". Only exceptions that reach this method change the status, and per-portal
            // errors are swallowed inside handleAttachementMigrationForEachPortal.
            departmentCMMigrationStatus = "Completed";
            handleDepartmentAttachementMigration();
        }  catch (Exception e) {
            departmentCMMigrationStatus = "Failed";
            description = e.getMessage();
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception while adding the missed asset history entries for helpdesk "+currentHelpDeskID);
        } finally {
            // Runs on success and on failure, so the thread that ran the task gets back the help
            // desk it had before, which the loop left pointing at the last help desk.
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            logger.log(Level.SEVERE,"Resetting threadlocal to previous helpdesk "+oldHelpDeskID);
            // The status writes have their own try, so a failure here is only logged and does not
            // skip the timing log below.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Schedule","DepartmentCMMigrationTask","DepartmentCMMigrationTask schedule is "+departmentCMMigrationStatus,description,2,2);
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DepartmentCMMigrationStatus", "ASSET",departmentCMMigrationStatus,description);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while updating in globalconfig for DepartmentCMMigrationTask "+e );
            }
        }
        long totalTimeTaken = System.currentTimeMillis() - startTime;
        logger.log(Level.INFO,"Executing DepartmentCMMigrationTask : Time Taken : "+totalTimeTaken);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Iterates every row of the cached HelpDeskDetails data and runs the department CI attachment
     * move under each help desk's ID. Exceptions are logged and rethrown, so executeTask records a
     * failed status.
     */
    private void handleDepartmentAttachementMigration() throws DataAccessException{
        try {
            // The "user_add" thread-local flag stays set for the whole loop, and the finally block
            // removes it even when an exception is thrown.
            MDHThreadLocal.setAdditionalInfo("user_add","true");
            DataObject helpdeskDetails = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            Iterator itr = helpdeskDetails.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                Row helpdeskRow = (Row) itr.next();
                Long helpdeskId = (Long) helpdeskRow.get("ID");
                // This is not reset per iteration; the thread-local help desk is left on the last
                // help desk until executeTask restores it.
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                handleAttachementMigrationForEachPortal("department", "cmdb_departmentci","attachments","Attachment added during department attachment schedule");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while moving attachment for CI", ex);
            ex.printStackTrace();
            throw ex;
        } finally {
            MDHThreadLocal.removeAdditionalInfo("user_add");
        }
    }

    /**
     * Builds one query for all attachments on CIs of the given CMDB entity type and finds each
     * CI's associated instance ID. It passes each attachment ID to AttachmentAPIUtil for the
     * target entity and field, acting as the system user. An error on one attachment is logged and
     * the loop moves on to the next. An error in building or running the query is logged and not
     * rethrown, so callers never see a failure from this method.
     */
    public void handleAttachementMigrationForEachPortal(String entityName, String CMDBEntityName , String attachmentFieldName, String attachmentDesc) {
        try {
            Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
            SelectQuery query = new SelectQueryImpl(Table.getTable("DocumentAttachments"));
            // The inner join keeps only attachments tied to a CI. The criteria below, an equality
            // on EntityDefinition.API_NAME, also drops rows whose left-joined definition is
            // missing, because a NULL value never matches.
            Join ciJoin = new Join("DocumentAttachments", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.INNER_JOIN);
            Join entitydefinitionJoin = new Join("CI", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
            // The association is matched by INSTANCE_ID equal to the CI's ID. Its
            // ASSOCIATED_INSTANCE_ID is the ID of the target record that receives the attachment.
            Join entityInstanceAssociationJoin = new Join("CI", "EntityInstanceAssociation", new String[]{"CIID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN);
            query.addJoin(ciJoin);
            query.addJoin(entitydefinitionJoin);
            query.addJoin(entityInstanceAssociationJoin);
            query.addSelectColumn(Column.getColumn("DocumentAttachments", "*"));
            query.addSelectColumn(Column.getColumn("CI", "CIID"));
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
            Criteria CMDBEntityCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), CMDBEntityName, QueryConstants.EQUAL);
            query.setCriteria(CMDBEntityCriteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            // Caches each CI's target record ID. For example, three attachments on CI 10 cause one
            // lookup in the fetched data and two map hits.
            HashMap<Long,Long> ciIDToInstanceId = new HashMap<Long,Long>();
            Iterator itr = dataObject.getRows("DocumentAttachments");
            while (itr.hasNext()) {
                Long entityId = null;
                Long sdeskAttachmentId = null;
                try {
                    Row attachmentRow = (Row) itr.next();
                    if (attachmentRow != null) {
                        Long ciID = (Long) attachmentRow.get("CIID");
                        if(ciIDToInstanceId.containsKey(ciID)){
                            entityId = ciIDToInstanceId.get(ciID);
                        }else {
                            // This searches the DataObject that was already fetched and does not
                            // run a new database query.
                            Row entitInstanceRow = dataObject.getRow("EntityInstanceAssociation", new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ciID, QueryConstants.EQUAL));
                            entityId = entitInstanceRow.getLong("ASSOCIATED_INSTANCE_ID");
                            ciIDToInstanceId.put(ciID,entityId);
                        }
                    }
                    // Each attachment is sent on its own as a one-element list, so a failure
                    // affects only that attachment.
                    sdeskAttachmentId = (Long) attachmentRow.get("ATTACHMENTID");
                    ArrayList<Long> attachmentIds = new ArrayList<Long>();
                    attachmentIds.add(sdeskAttachmentId);
                    AttachmentAPIUtil.getInstance().handleAttachments(attachmentIds,(NavigationInfo) null, Entity.getByName(entityName),entityId,systemUserId,attachmentFieldName, "ci");
                }catch (Exception ex){
                    // The IDs in this message are still null if the failure happened before they
                    // were assigned.
                    String exceptionMessage = "Exception while moving attachment for deptid : "+entityId+" with attachmentId : "+sdeskAttachmentId;
                    logger.log(Level.SEVERE,exceptionMessage);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while moving attachment for CI", ex);
        }

    }
}
