/*
 * Pulls inventory XML files from a download server in batches and hands each parsed document to
 * processCloudUEMAsset with a running file number. A response body can carry several files back to
 * back, optionally preceded by a JSON block giving their sizes, and the stream is read in that
 * order. Fetching repeats while a batch holds exactly 15 files and stops on a 403, on any other
 * status, or on an error. If no helpdesk id is set, the default is used and the caller's id is
 * restored afterwards; a system log entry records success or failure.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class DCCloudInventorySyncTask implements Task
{
    private Logger logger;
    
    public DCCloudInventorySyncTask() {
        this.logger = Logger.getLogger(DCCloudInventorySyncTask.class.getName());
    }
    
    public void executeTask(final TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "DCCloudInventorySyncTask Task Started");
        // Saved so the finally block can put it back; if it was null, the default is set for this
        // run and null is restored at the end.
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk(); 
        try {
        	if(currHelpdeskId == null) {
        		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        	}
        	boolean repeat = true;
        	// Numbers files across all batches, starting at 1; every file, whether processed,
        	// incomplete or failed, advances it exactly once.
        	long index = 1;
        	// A batch of exactly 15 files counts as full and triggers another request; 14 or fewer
        	// ends the loop.
        	long maxFileCount = 15;
        	long fileCount = 0;
        	// Keep fetching batches while the previous batch was full
        	while (repeat) {
        		InputStream inputStream = null;
        		fileCount = 0;
        		try {
        			String xCliMsg = "{\"module-name\":\"ServiceDesk\"}";
        			logger.log(Level.INFO, "DCCloudInventorySyncTask: Fetching batch - xCliMsg={0}", xCliMsg);
        			HttpResponse response = (HttpResponse) DCCloudAPIChannel.DCCloudAPIUtil.getInstance().getXMLFileFromDownloadServer(xCliMsg);
        			if (response.getStatusLine().getStatusCode() == 200) {
        				HttpEntity entity = response.getEntity();
        				byte[] buffer = new byte[4096];
        				JSONArray fileSizes = new JSONArray();
                        JSONObject fileSizeObj = new JSONObject();
                        // Without the meta header, the whole body is treated as one file whose
                        // size is the content length, which can be -1 when unknown.
                        fileSizeObj.put("file-size", entity.getContentLength());
                        fileSizes.put(fileSizeObj);
        				inputStream = entity.getContent();
        				// The header value is passed as the length of a leading JSON block whose
        				// meta-data array replaces the single size entry, giving one size per
        				// following file.
        				if(response.containsHeader("x-meta-payload-size")) {
        					int metaPayloadSize = Integer.parseInt(response.getFirstHeader("x-meta-payload-size").getValue());
        					String result = DCCloudAPIChannel.DCCloudAPIUtil.convertStreamToString(inputStream, metaPayloadSize);
        					JSONObject metaPayloadJson = new JSONObject(result);
        					fileSizes = metaPayloadJson.optJSONArray("meta-data");
        				}
        				fileCount = fileSizes.length();
        				logger.log(Level.INFO, "DCCloudInventorySyncTask: Received {0} files from DFS", fileCount);
        				DiscoverNode dno = new DiscoverNode();
        				// Each file is read from the shared stream using its announced size
        				for (int i = 0; i < fileSizes.length(); i++) {
                            try {
                                int remainingBytes = fileSizes.getJSONObject(i).getInt("file-size");
                                // A negative size, such as an unknown content length of -1, means
                                // the file is read to the end of the stream.
                                boolean unknownSize = remainingBytes < 0;
                                // Sized to the expected length so a file of known size needs no
                                // regrowth; a 4096-byte start is used when the size is unknown.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream(unknownSize ? buffer.length : remainingBytes);
                                int bytesRead;
                                // Each read asks for at most the bytes still owed to this file, so
                                // it never consumes bytes of the next one; a 10,000-byte file is
                                // read as 4096, 4096 and 1808.
                                while ((unknownSize || remainingBytes > 0) && (bytesRead = inputStream.read(buffer, 0, unknownSize ? buffer.length : Math.min(buffer.length, remainingBytes))) != -1) {
                                    baos.write(buffer, 0, bytesRead);
                                    remainingBytes -= bytesRead;
                                }
                                // The stream ended early and the partial bytes are dropped;
                                // because the stream is then exhausted, any later entries with a
                                // positive size also read nothing and are skipped the same way.
                                if (remainingBytes > 0) {
                                    logger.log(Level.WARNING, "Incomplete file received from DFS for file index {0}. Expected {1} more bytes. Skipping.", new Object[] { i + 1, remainingBytes });
                                    index++;
                                    continue;
                                }
                                // Parsed only from the bytes of this one file; normalize merges
                                // adjacent text nodes before the document is processed.
                                final Document xmlDoc = SecurityUtil.getDocumentBuilder().parse(new ByteArrayInputStream(baos.toByteArray()));
                                xmlDoc.getDocumentElement().normalize();
                                DCCloudAPIChannel.DCCloudAPIUtil.getInstance().processCloudUEMAsset(xmlDoc, taskContext, dno, index);
                            }
                            catch (final Exception ex) {
                                logger.log(Level.WARNING, "Skipping file {0}: {1}", new Object[] { index, ex.getMessage() });
                            }
                            index++;
        				}
        				inputStream.close();
        			}
        			// A 403 ends the loop at once, skipping the repeat check below.
        			if (response.getStatusLine().getStatusCode() == 403) {
        				logger.log(Level.INFO, "No more xml file to be downloaded from DFS");
        				break;
        			}
        		} catch(Exception e) {
        			logger.log(Level.SEVERE, "Exception during download/processing", e);
        		} finally {
        			try {
        				if (inputStream != null) 
        					inputStream.close(); 
        			} catch(Exception e) {
        				logger.log(Level.SEVERE, "Failed to close stream");
        			}
        		}
        		// fileCount is reset per pass. After a response other than 200 or 403, or an
        		// exception before it is set, it stays 0 and the loop ends.
        		repeat = (fileCount == maxFileCount);
        	}
        	logger.log(Level.INFO, "UEM Cloud Inventory Sync Task performed Successfully");
        	// Logged as successful whenever the loop exits without an escaping exception,
        	// including after batches whose errors were caught inside it.
        	ServiceDeskUtil.getInstance().populateSystemLog("UEM Cloud", "Inventory Data Sync", "UEM Cloud Inventory Sync Task performed Successfully", " ", Integer.valueOf(2), Integer.valueOf(4));
        }
        catch (final Exception ex2) {
            logger.log(Level.INFO, "Problem while perform DCCloudInventorySyncTask");
            logger.log(Level.SEVERE, "DCCloudInventorySyncTask exception", ex2);
            try {
            	ServiceDeskUtil.getInstance().populateSystemLog("UEM Cloud", "Inventory Data Sync", "Problem while perform UEM Cloud Inventory Sync Task", " ", Integer.valueOf(2), Integer.valueOf(4));
            } catch(Exception e) {
            	logger.log(Level.SEVERE, "Failed to log to system log", e);
            }
        } finally {
        	// Runs after failures too, so the thread's helpdesk id returns to what it was on
        	// entry.
        	MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }
    }
    
    public void stopTask() throws TaskExecutionException {
    }
}
