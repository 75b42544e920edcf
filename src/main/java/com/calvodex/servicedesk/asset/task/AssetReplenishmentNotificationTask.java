/*
 * Scans stock replenishment thresholds for every helpdesk and mails a notification when a site's
 * in-store count of a product type or product falls below its threshold. All the work runs from
 * the constructor, which sets each helpdesk id on the thread in turn and calls
 * sendReplenishmentNotifications; executeTask and stopTask do nothing. That method first gathers
 * unnotified threshold rows that are now short, grouped by site, and hands them to
 * AssetNotificationUtil, then clears the sent flag on notified rows whose stock has recovered so
 * they can alert again.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetReplenishmentNotificationTask implements Task
{
    Logger logger = Logger.getLogger(AssetReplenishmentNotificationTask.class.getName());
    
    
    public AssetReplenishmentNotificationTask()
    {
        logger.log(Level.INFO,"AssetReplenishmentNotificationTask instantiated. ");
        try
        {
        	// Each key of the helpdesk details map is cast to a Long portal id; an exception for
        	// one portal is logged and the loop moves on, and the finally block clears the
        	// thread's helpdesk id so no portal carries over into the next one or into later code.
        	Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        	Iterator it = helpdeskDetails.keySet().iterator();
        	while(it.hasNext()){
        		Object key = it.next();
        		try
                {
		    	Long portalid = (Long)key;
		    	MDHThreadLocal.setHelpdeskId(portalid);

		    	sendReplenishmentNotifications();
		    }
		    catch(Exception e)
		    {
		        logger.log(Level.SEVERE," Exception while trying to send notification for Asset replenishment in the Thread : {0} ~ Error Message : {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
		    }
		    finally
		    {
		    	MDHThreadLocal.setHelpdeskId(null);
		    }
		}
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while trying to instantiate AssetReplenishmentNotificationTask",e.getMessage());
        }
    }
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException
    {
        
    }
    @Override
    public void stopTask() throws TaskExecutionException 
    {
       
    }
    
    private void sendReplenishmentNotifications()
    {
        logger.log(Level.INFO,"Executing AssetReplenishmentNotificationTask in Thread : {0}",Thread.currentThread().getName());
        try
        {
            // comparators: 0 = equal, 9 = not in
            DataObject dObj = DataAccessUtil.getInstance().get("NotificationContent",new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"notifyThresholdCountCrossover",QueryConstants.EQUAL));
            if(dObj.containsTable("NotificationContent"))
            {
                Row notifRow = dObj.getFirstRow("NotificationContent");
                Boolean isEnabled = (Boolean) notifRow.get("ISENABLED");
                if(isEnabled)
                {
                    // Maps site id to a list of one-entry maps, each pairing a helpdesk id with a
                    // ready-made HTML table-row fragment for the mail; notifyRepIds keeps the
                    // threshold ids that went into it.
                    HashMap<Long,ArrayList<HashMap<Long,String>>> replenishmentInfo = new HashMap<>();
                    ArrayList<Long> notifyRepIds = new ArrayList<>();
                    
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));
                    sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));
                    sq.setCriteria(new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"),false,QueryConstants.EQUAL));
                    // Pages of 100 rows in ascending id order; the range always starts at 0, so
                    // progress comes from excluding already-seen ids rather than from moving the
                    // offset.
                    Range range = new Range(0, 100);
                    SortColumn sc = new SortColumn(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), true);
                    DataAccessUtil.setRangeWithSort(sq, range, new SortColumn[]{sc});
                    
                    DataObject notifPendingDO=DataAccessUtil.getInstance().get(sq);
                    
                    // Collects every threshold id read by either loop and is never cleared, so the
                    // NOT IN list grows with each page and the second pass also skips every row
                    // the first pass saw.
                    ArrayList<Long> completedRepIds = new ArrayList<>();
                    
                    // Ends when a query returns no AssetReplenishments table, meaning no unseen
                    // unnotified row remains.
                    while(notifPendingDO.containsTable("AssetReplenishments"))
                    {
                        Iterator it = notifPendingDO.getRows("AssetReplenishments");
                        while(it.hasNext())
                        {
                            Row assetRepRow = (Row) it.next();
                            Long repId = (Long) assetRepRow.get("ASSETREPLENISHMENTID");
                            Long thresholdCount = (Long) assetRepRow.get("THRESHOLDCOUNT");
                            Long siteId = (Long) assetRepRow.get("SITEID");
                            Long productId = (Long) assetRepRow.get("PRODUCTID");
                            Long prodTypeId = (Long) assetRepRow.get("PRODUCTTYPEID");

                            completedRepIds.add(repId);
                            
                            Long in_store_count = AssetApiUtil.fetchCurrentInventoryCount(siteId, prodTypeId, productId);

                            // Short stock only: with a threshold of 5, a count of 3 is reported
                            // while a count of 5 is not. A null product id is shown as All
                            // Products.
                            if(in_store_count<thresholdCount)
                            {
                                String model = (productId!=null)?AssetUtil.getInstance().getComponentName(productId):"All Products";
                                String productTypeName = AssetUtil.getInstance().getComponentTypeByName(prodTypeId);
                                
                                
                                
                                ArrayList<HashMap<Long,String>> repData = new ArrayList<>();

                                // Rows for the same site append to one list, so a site with three
                                // short thresholds yields three fragments.
                                if(replenishmentInfo.containsKey(siteId))
                                {
                                    repData = replenishmentInfo.get(siteId);
                                }
                                
                                HashMap<Long,String> repMap = new HashMap<>();
                                repMap.put((Long) assetRepRow.get("HELPDESKID"),"<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">"+productTypeName+"</td><td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">"+model+"</td><td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">"+thresholdCount+"</td><td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">"+in_store_count+"</td>");
                                repData.add(repMap);
                                replenishmentInfo.put(siteId, repData);
                                notifyRepIds.add(repId);
                            }
                        }
                        ResourcesUtil.getInstance().update(notifPendingDO);
                        Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"),false,QueryConstants.EQUAL);
                        cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"),completedRepIds.toArray(),QueryConstants.NOT_IN));
                        sq.setCriteria(cri);
                        notifPendingDO=DataAccessUtil.getInstance().get(sq);
                    }
                    //Send the replenishment notifications
                    if(!replenishmentInfo.isEmpty())
                    {
                        // Called once for the whole run, and only when at least one row was short;
                        // the ids passed are just the short ones, not every row read.
                        AssetNotificationUtil.getInstance().sendReplenishmentNotifications(replenishmentInfo,notifyRepIds.toArray());
                    }
                    
                    // Second pass over rows already flagged as sent, excluding every id the first
                    // pass read, with the same 100-row paging by exclusion.
                    Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"),true,QueryConstants.EQUAL);
                    cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"),completedRepIds.toArray(),QueryConstants.NOT_IN));
                    sq.setCriteria(cri);
                    DataObject notifSentDO=DataAccessUtil.getInstance().get(sq);
                    
                    while(notifSentDO.containsTable("AssetReplenishments"))
                    {
                        Iterator it = notifSentDO.getRows("AssetReplenishments");
                        while(it.hasNext())
                        {
                            Row assetRepRow = (Row) it.next();
                            Long repId = (Long) assetRepRow.get("ASSETREPLENISHMENTID");
                            Long thresholdCount = (Long) assetRepRow.get("THRESHOLDCOUNT");
                            Long siteId = (Long) assetRepRow.get("SITEID");
                            Long productId = (Long) assetRepRow.get("PRODUCTID");
                            Long prodTypeId = (Long) assetRepRow.get("PRODUCTTYPEID");

                            completedRepIds.add(repId);
                            
                            Long in_store_count = AssetApiUtil.fetchCurrentInventoryCount(siteId, prodTypeId, productId);

                            // The recovery test is the inverse of the shortage test: threshold 5
                            // with count 5 clears the flag so a later drop can alert again, while
                            // count 4 leaves it set.
                            if(thresholdCount<=in_store_count)
                            {
                                assetRepRow.set("ISNOTIFICATIONSENT",false);
                            }
                            // Each row is passed to updateRow whether or not its flag changed; the
                            // page is then written before the next page is read.
                            notifSentDO.updateRow(assetRepRow);
                        }
			ResourcesUtil.getInstance().update(notifSentDO);
			
			cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"),true,QueryConstants.EQUAL);
                        cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"),completedRepIds.toArray(),QueryConstants.NOT_IN));
                        sq.setCriteria(cri);
                        notifSentDO=DataAccessUtil.getInstance().get(sq);
                    }
                   
                }
            }
        }
        catch(Exception e)
        {
            // A failure ends this portal's scan at that point and is logged with the thread name;
            // this code does not roll back writes or sends already made.
            logger.log(Level.SEVERE," Exception while trying to send notification for Asset replenishment in the Thread : {0} ~ Error Message : {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
        }
        logger.log(Level.INFO,"Finished executing AssetReplenishmentNotificationTask in Thread : {0}",Thread.currentThread().getName());
    }
    
}
