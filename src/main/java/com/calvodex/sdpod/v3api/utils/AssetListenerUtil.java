/*
 * Fills in derived and bookkeeping fields on an asset bean during pre-processing, driven by an
 * EntityEvent that carries the request, the old read-only bean, the new bean and a map of changed
 * fields. The outer preProcess resolves the entity to its closest template API name and asks
 * getAssetListenerUtil for a handler: asset_computer gets ComputerAssetListenerUtil and every
 * other name gets CustomAssetListenerUtil. Both handlers run the shared
 * DefaultAssetListenerUtilImp.preProcess first. That shared step sets network strings,
 * operation-source beans and last-operation and scan bookkeeping, and clears fields on a module
 * change. The computer handler then adds processor, disk, memory and logged-user rules, and all
 * changes are made in place on the event's new bean.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationSourceBean;
import com.calvodex.sdpod.v3api.bean.AssetStateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.AssetHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetListenerUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetListenerUtil.class.getName());

    /**
     * Single shared instance, created on the first getInstance call and returned by every later
     * call.
     */
    private static AssetListenerUtil util = null;

    public static AssetListenerUtil getInstance() {
        if (AssetListenerUtil.util == null) {
            try {
                AssetListenerUtil.util = new AssetListenerUtil();
            } catch (final Exception ex) {
            }
        }
        return AssetListenerUtil.util;
    }
    /**
     * Contract for the per-entity handlers: preProcess changes the new bean carried by the event
     * in place and returns nothing.
     */
    public interface DefaultAssetListenerUtil {
        public void preProcess(EntityEvent event) throws Exception;
    }

    /**
     * Common pre-processing for every asset type; both subclasses call super.preProcess first and
     * then apply their own rules to the same new bean.
     */
    public abstract class DefaultAssetListenerUtilImp implements DefaultAssetListenerUtil {
    	
    	/**
    	 * Flattens the network_info array into two string fields by joining each entry's
    	 * ip_address and mac_address values through CommonUtil.getConcatenatedString; when there
    	 * is no network info the bean is left untouched.
    	 */
    	private void setNetworkInfo(AssetBean newBean) {
    		//set ip and mac addresses from the network info
    		if (newBean.getNetworkInfo() != null) {
    			String ipAddresses = CommonUtil.getConcatenatedString(newBean.getNetworkInfo(), "ip_address");
    			newBean.setIPAddresses(ipAddresses);
    			
    			String macAddresses = CommonUtil.getConcatenatedString(newBean.getNetworkInfo(), "mac_address");
    			newBean.setMacAddresses(macAddresses);
    		}
    	}
    	
    	/**
    	 * The four source setters share one pattern: derive an operation-source id from the
    	 * request, load the matching asset_operation_source bean through
    	 * EntityBeanUtil.getTempObject, and store it in one field of the bean. Checked failures
    	 * are rethrown unchecked, so a failed lookup aborts preProcess.
    	 */
    	private void setProductLastModifiedSource(AssetBean newBean, APIRequest apiRequest) {
    		
    		//set product mode of change
    		AssetOperationSourceBean assetOperationSourceBean = null;
    		try {
    			Long productModeOfChange = new AssetOperationSourceEntityUtil().getId(apiRequest);
    			assetOperationSourceBean = (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productModeOfChange);
    		} catch (Exception e) {
				throw new RuntimeException(e);
			}
    		newBean.setProductLastModifiedSource(assetOperationSourceBean);
    	}
    	
    	/**
    	 * Records the creation source; preProcess calls this only on ADD.
    	 */
    	private void setCreationSource(AssetBean newBean, APIRequest apiRequest) {
    		//set creation source
    		AssetOperationSourceBean assetOperationSourceBean = null;
    		try {
    			Long productSource = new AssetOperationSourceEntityUtil().getId(apiRequest);
    			assetOperationSourceBean = (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productSource);
    		} catch (Exception e) {
				throw new RuntimeException(e);
			}
    		newBean.setCreationSource(assetOperationSourceBean);
    	}
    	
    	/**
    	 * preProcess calls this on ADD, and on UPDATE only when the module field is among the
    	 * changed values.
    	 */
    	private void setProductTypeLastModifiedSource(AssetBean newBean, APIRequest apiRequest) {
    		//set product type mode of change
    		AssetOperationSourceBean assetOperationSourceBean = null;
    		try {
    			Long productTypeModeOfChange = new AssetOperationSourceEntityUtil().getId(apiRequest);
    			assetOperationSourceBean = (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productTypeModeOfChange);
    		} catch (Exception e) {
				throw new RuntimeException(e);
			}
    		newBean.setProductTypeLastModifiedSource(assetOperationSourceBean);
    	}
    	
    	/**
    	 * Called on both ADD and UPDATE, so every add or update refreshes the last-modified
    	 * source.
    	 */
    	private void setLastModifiedSource(AssetBean newBean, APIRequest apiRequest) {
     		//set last modified source
     		AssetOperationSourceBean assetOperationSourceBean = null;
     		try {
     			Long productTypeSource = new AssetOperationSourceEntityUtil().getId(apiRequest);
				assetOperationSourceBean = (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productTypeSource);
         	} catch (Exception e) {
 				throw new RuntimeException(e);
 			}	
     		newBean.setLastModifiedSource(assetOperationSourceBean);
    	}
    	
    	private void preProcessForModifyType(AssetBean oldBean, AssetBean newBean) throws Exception {
    		Long oldModuleId = oldBean.fetchModuleID(null);
    		Long moduleId = newBean.fetchModuleID(null);
    		
    		// Moving from an IT asset module to a non-IT module clears each scan-related field
    		// listed here by writing JSONObject.NULL; moving the other way clears none of them.
    		if (AssetModuleEntityUtil.getInstance().isITAsset(oldModuleId) && !AssetModuleEntityUtil.getInstance().isITAsset(moduleId)) {
    			ArrayList<String> scanFields = new ArrayList<>(Arrays.asList("ip_addresses", "last_scan_failure_time", "last_scan_success_time", "last_scan_time", "last_scan_status", "last_scan_status_code", "last_scan_triggered_by", "last_scan_datasource_info", "last_scan_success_triggered_by", "last_scan_success_datasource_info", "last_scan_history_description"));
				for (String fieldName : scanFields) {
					newBean.put(fieldName, JSONObject.NULL);
				}
    		}
    		
    		//set asset type and category of the new module
    		Long resTypeId = AssetModuleEntityUtil.getInstance().getAssetTypeID(moduleId);
    		Long resCategoryId = AssetModuleEntityUtil.getInstance().getAssetCategoryID(moduleId);
    		// Asset type and category are always taken from the new module.
    		newBean.setNotNullAssetTypeID(resTypeId);
    		newBean.setNotNullAssetCategoryID(resCategoryId);
    		
    		// Field names of the new module's entity. If that entity has no field map, fieldNames
    		// stays null and the removal step below is skipped for every field.
    		Map<String, Field> fields = EntityFields.getFieldMap(Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(moduleId)));
    		Set<String> fieldNames = fields != null ? fields.keySet() : null;
    		//make the fields null if not present in new module
    		List<Field> oldFields = EntityFields.getFields(Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(oldModuleId)));
    		if(oldFields != null) {
    			for(Field field : oldFields) {
    				String fieldName = field.getName();
    				// make field null, if it's not present in new entity
    				if (fieldNames != null && !fieldNames.contains(fieldName)) {
    					// Reference collections are not nulled: only network_adapters is reset to
    					// an empty array, and any other such collection keeps its value.
    					if (field.isCollection() && field.isAddRefEntityEnabled()) {
    						// clear network adapters
    						if ("network_adapters".equals(fieldName)) {
    							newBean.put(fieldName, new JSONArray());
    						}
    						continue;
    					}
    					// Boolean fields keep their value, and every other field that the new
    					// module lacks becomes JSONObject.NULL. For example, a text field that
    					// exists only in the old module ends up null on the new bean.
    					if(field.getFieldType() != FieldType.BOOLEAN) {
    						newBean.put(fieldName, JSONObject.NULL);
    					}
    					continue;
    				}
    				
    				// For a UDF holder that exists in both modules, each dynamic field the old
    				// module's handler knows but the new one does not is set to JSONObject.NULL
    				// inside the UDF object. Example: old UDFs {a, b} and new UDFs {a} give the
    				// object b: null, and a is untouched.
    				if (field.isUDFFieldHolder() ) {
    					JSONObject udfFieldObject = newBean.getUdfFields();
    					
    					AssetHandler assetHandler = (AssetHandler) Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(moduleId)).getHandlerInstance();
    					Map<String, Field> newUDFFieldMap = assetHandler.getDynamicFields(field);
    					
    					assetHandler = (AssetHandler) Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(oldModuleId)).getHandlerInstance();
    					Map<String, Field> oldUDFFieldMap = assetHandler.getDynamicFields(field);
    					if(CommonUtil.isValidMap(oldUDFFieldMap)) {
    						Collection<Field> oldUDFFields = oldUDFFieldMap.values();
    						if(CommonUtil.isValidCollection(oldUDFFields)) {
    	    					// A fresh object is created so that removals can still be recorded
    	    					// when the request carried no UDF values.
    	    					if(!CommonUtil.isValidJSONObject(udfFieldObject)) {
    	    						udfFieldObject = new JSONObject();
    	    					}
    	    					for(Field oldUDFField : oldUDFFields) {
    	    						if(oldUDFField != null) {
    	    							String oldUDFFieldName = oldUDFField.getName();
        								if(!newUDFFieldMap.containsKey(oldUDFFieldName)) {
        									udfFieldObject.put(oldUDFFieldName, JSONObject.NULL);
        								}	
    	    						}
    	    					}
    	    				}
    					}
    					// The UDF object is written back under the holder field's own name only
    					// when CommonUtil.isValidJSONObject accepts it.
    					if(CommonUtil.isValidJSONObject(udfFieldObject)) {
    						newBean.put(field.getName(), udfFieldObject);
    					}			    					
    				}
    			}
    		}
    	}
		/**
		 * Branches on the request operation. ADD fills creation-time fields, and UPDATE reacts
		 * only to keys present in differingValues. Both operations then refresh the last-operation
		 * and scan bookkeeping. Module-change clearing runs last, so it can null fields that the
		 * earlier steps just set.
		 */
		@Override
        public void preProcess(EntityEvent event) throws Exception {
            final AssetBean oldBean = (AssetBean) event.old_ro_beanobj;
            final AssetBean newBean = (AssetBean) event.new_beanobj;
            final Map<String, FieldDiff> diffMap = event.differingValues;
            if (EntityOperation.ADD.equals(event.request.operation)) {
            	// On ADD, network strings are built only when network_info has at least one entry.
            	if(newBean.getNetworkInfo()!=null && newBean.getNetworkInfo().length()>0) {
             		setNetworkInfo(newBean);
            	}
            	setCreationSource(newBean, event.request);
            	setProductLastModifiedSource(newBean, event.request);
            	setProductTypeLastModifiedSource(newBean, event.request);
            } else if (EntityOperation.UPDATE.equals(event.request.operation)) {
            	if (diffMap.containsKey("network_adapters")) {
            		setNetworkInfo(newBean);	
            	}
            	// The association-change flag is raised only when none of user, department or
            	// used_by_asset is among the changed fields; if any of them changed, the flag is
            	// left as it is at this step.
            	if((!diffMap.containsKey("user"))) {
	            	if(!diffMap.containsKey("department")) {
	            		if(!diffMap.containsKey("used_by_asset")) {
	                		newBean.setAssociationChange(true);
	                	}
	            	}
            	}
            	
            	//association change when user or department changes from the parent asset
            	if("parent_asset".equals(event.request.getTransientValue("from"))) {
	            	if(diffMap.containsKey("user") || diffMap.containsKey("department")) {
	            		newBean.setAssociationChange(true);
	            	}
            	}

            	if (diffMap.containsKey("product")) {
            		setProductLastModifiedSource(newBean, event.request);
            	}
            	if (diffMap.containsKey("module")) {
            		setProductTypeLastModifiedSource(newBean, event.request);
            	}
            	
            	//set the primary IP address null if asset state is disposed.
            	if(diffMap.containsKey("state") && newBean.has("primary_ip")) {
            		Long newStateId = (Long) diffMap.get("state").getNewValue();
            		Long disposedStateId = AssetStateDOUtil.getInstance().getResourceStateIDForDisposed();
            		if(disposedStateId.equals(newStateId)) {
            			newBean.setPrimaryIP(null);
            		}
            	}
            }
            
            if (EntityOperation.ADD.equals(event.request.operation) || EntityOperation.UPDATE.equals(event.request.operation)) {
            	setLastModifiedSource(newBean, event.request);
            	
            	// Copies the current operation's triggered-by, data source, status and status code
            	// into the last-operation fields on every ADD and UPDATE.
            	newBean.setNotNullLastOperationTriggeredBy(newBean.fetchOperationTriggeredBy(null));
            	newBean.setNotNullLastDataSourceInfo(newBean.fetchDataSourceInfo(null));
            	newBean.setNotNullLastOperationStatus(newBean.fetchOperationStatus(null));
            	newBean.setNotNullLastOperationStatusCode(newBean.fetchOperationStatusCode(null));
            	
            	// Requests that come from a scan also copy the same values into the last-scan
            	// fields and stamp the current time in milliseconds. A status marked as success
            	// also stamps the success time and actor, and a failure status stamps only the
            	// failure time. A status that is neither stamps neither.
            	if(AssetOperationSourceEntityUtil.getInstance().fromScan(event.request)) {
            		newBean.setNotNullLastScanStatus(newBean.fetchOperationStatus(null));
                	newBean.setLastScanTime(System.currentTimeMillis());
                 	newBean.setNotNullLastScanStatusCode(newBean.fetchOperationStatusCode(null));
                 	newBean.setNotNullLastScanTriggeredBy(newBean.fetchOperationTriggeredBy(null));
                 	newBean.setNotNullLastScanDataSourceInfo(newBean.fetchDataSourceInfo(null));
                 	newBean.setLastScanHistoryDescription(newBean.fetchHistoryDescription(null));
            		if(CommonUtil.isValidBoolean(AssetOperationStatusEntityUtil.getInstance().getIsSuccess(newBean.fetchOperationStatus(null), null))) {
            			newBean.setNotNullLastScanSuccessTriggeredBy(newBean.fetchOperationTriggeredBy(null));
            			newBean.setNotNullLastScanSuccessDataSourceInfo(newBean.fetchDataSourceInfo(null));
            			newBean.setLastScanSuccessTime(System.currentTimeMillis());
            		}
            		else if(CommonUtil.isValidBoolean(AssetOperationStatusEntityUtil.getInstance().getIsFailure(newBean.fetchOperationStatus(null), null))) {
            			newBean.setLastScanFailureTime(System.currentTimeMillis());
            		}
            	}
            }
            
            // Checked for every operation, after all other steps, whenever the request's
            // convenience operation is modify_type. The old bean must be present, because the old
            // module id is read from it.
            if ("modify_type".equals(event.request.convenienceOperationName)) {
            	preProcessForModifyType(oldBean,newBean);
            }
           
        }
    }

    /**
     * Computer-specific handler, chosen when the entity's closest template is asset_computer.
     */
    public class ComputerAssetListenerUtil extends DefaultAssetListenerUtilImp {
        public ComputerAssetListenerUtil() {
            super();
        }

        /**
         * Clears the last-logged user and the logged-on user when workstation ownership stops
         * being mandatory. It applies only when the current request's entity is in the computer
         * hierarchy and both beans are present. Ownership counts as removed when the old state
         * required it and either the new state explicitly says it is not required or, when the new
         * state does not say, the new state id's configured flag is false.
         */
        private void preProcessingOfLoggedUserDetails(final AllAssetBean oldBean, final AllAssetBean newBean)
                throws Exception {
        	// The entity comes from the current request in APIContext, not from the event.
        	Entity currentEntity = APIContext.getAPIRequest().entity;
        	if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(currentEntity)) {
        		Boolean isWorkstationOwnershipRemoved = false;
        		if (oldBean != null && newBean != null) {
        			final AssetStateBean oldStateObject = oldBean.fetchAssetState(null);
                    if (oldStateObject != null) {
                    	//Workstation ownership
                    	if (CommonUtil.isValidBoolean(oldStateObject.fetchIsOwnershipMandatory(null))) {
                    		AssetStateBean newStateObject = newBean.fetchAssetState(null);
                    		if (newStateObject != null && newStateObject.hasIsOwnershipMandatory() && !CommonUtil.isValidBoolean(newStateObject.fetchIsOwnershipMandatory(null))) {
                        		//workstation ownership removed if ownership is coming as non-required in the post bean
                            	isWorkstationOwnershipRemoved = true;
                        	}
                    		else {
                    			Long stateId = newBean.fetchAssetStateID(null);
                        		isWorkstationOwnershipRemoved = !AssetStateDOUtil.getInstance().getIsOwnershipMandatory(stateId);
                    		}
                        }                   
                    }
        		}
        		if (isWorkstationOwnershipRemoved) {
        			newBean.setLastLoggedUser(null);
        			newBean.setLoggedOnUser(null);
        		}
        	}
        }

        // Conversion of JsonArray to ArrayList
        private ArrayList<String> getProcessorsAsList(JSONArray processorArray) {
            // Takes each element's name in array order; optString gives an empty string for a
            // missing name, so unnamed processors still count.
            ArrayList<String> processorList = new ArrayList<>();
            if (processorArray != null) {
                int length = processorArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject processorObject = processorArray.optJSONObject(i);
                    String processorName = processorObject.optString("name");
                    processorList.add(processorName);
                }
            }
            return processorList;
        }

        // Converting ArrayList<String> to unique processorList Collection
        public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
            Set<String> uniqueProcessorSet = new HashSet<>(processorList);
            int defaultCount = 1;
            ArrayList<String> uniqueProcessorList = new ArrayList<>();
            // The sizes differ only when some name repeats; otherwise the set already holds the
            // answer.
            if (processorList.size() != uniqueProcessorSet.size()) {
                final HashMap<String, Integer> duplicateProcessors = new HashMap<String, Integer>();
                // The set is rebuilt so that add() reports first sightings while the loop counts.
                uniqueProcessorSet = new HashSet<>();
                for (String processorName : processorList) {
                    if (uniqueProcessorSet.add(processorName)) {
                        duplicateProcessors.put(processorName, defaultCount);
                    } else {
                        int count = duplicateProcessors.get(processorName);
                        duplicateProcessors.put(processorName, count + 1);
                    }
                }
                for (String processorName : uniqueProcessorSet) {
                    int count = duplicateProcessors.get(processorName);
                    if (count != 1) {
                        uniqueProcessorList.add((processorName + " (" + count + ")").toString());
                    } else {
                        uniqueProcessorList.add(processorName);
                    }
                }
            } else {
                uniqueProcessorList = new ArrayList<>(uniqueProcessorSet);
            }
            return uniqueProcessorList;
        }

        // Assigning processorNames, totalProcessorCount and
        // totalProcessorCoreCount based on the processors of the asset
        private void setProcessor(final AllAssetBean newBean) {
            // processor_names joins the deduplicated names, but total_processor_count is the raw
            // array length, so duplicates still count: [Xeon, Xeon] gives "Xeon (2)" and a count
            // of 2. The core count sums number_of_cores over all entries.
            JSONArray processorArray = newBean.getProcessors();
            if (processorArray != null) {
                ArrayList<String> processorList = getProcessorsAsList(processorArray);
                processorList = getUniqueProcessorList(processorList);
                String processors = getProcessorValue(processorList);
                newBean.setProcessorNames(processors);

                Long processorCount  = (long)processorArray.length();
                newBean.setTotalProcessorCount(processorCount);

                Long processorCoreCount = CommonUtil.getTotal(processorArray, "number_of_cores");
                newBean.setTotalProcessorCoreCount(processorCoreCount);
            }
        }

        //Assigning freeSlots from ram slots count and memory modules
        private void setMemory(final AllAssetBean computerBean) {
            // Free slots are the RAM slot count minus the number of memory module entries, so 4
            // slots and 3 modules give 1. Nothing is set unless both values are present.
            Long ramSlotsCount = computerBean.getRamSlotsCount();
            JSONArray memoryModulesArray = computerBean.getMemoryModules();
            if (memoryModulesArray != null && ramSlotsCount != null ) {
                Long freeSlots = ramSlotsCount - memoryModulesArray.length();
                computerBean.setFreeSlots(freeSlots);
            }
        }

        // returns string of processor names from processor list
        private String getProcessorValue(final ArrayList<String> processorList) {
            // Joins the names with commas and trims the final comma: ["Xeon (2)", "i7"] gives
            // "Xeon (2),i7", and an empty list gives an empty string.
            final StringBuilder processor = new StringBuilder();
            for (final String language : processorList) {
                processor.append(language).append(",");
            }
            String processorValue = processor.toString();
            if (processorValue.length() > 0) {
                processorValue = processorValue.substring(0, processorValue.length() - 1);
            }
            return processorValue;
        }

        @Override
        public void preProcess(EntityEvent event) throws Exception {
            // The common rules run first and their exceptions propagate. Exceptions from the
            // computer-specific steps below are printed and not rethrown, so the bean keeps
            // whatever was set before the failure.
            super.preProcess(event);
            try {
                final AllAssetBean oldBean = (AllAssetBean) event.old_ro_beanobj;
                final AllAssetBean newBean = (AllAssetBean) event.new_beanobj;
                final Map<String, FieldDiff> diffMap = event.differingValues;
                if (EntityOperation.ADD.equals(event.request.operation)) {
                    if (newBean.hasProcessors() ) {
                    	setProcessor(newBean);
                            }
                    if (newBean.hasHardDisks() && newBean.getHardDisks() != null) {
                        // Total disk space sums disk_capacity across the hard disks, using the
                        // asset_computer total_disk_space field definition; when that field is not
                        // defined, the total is not set.
                        Field memoryField = EntityFields.getFieldByName(Entity.getByName("asset_computer"), "total_disk_space");
                        if(memoryField != null) {
                        	newBean.setTotalDiskSpace(CommonUtil.getTotal(newBean.getHardDisks(), "disk_capacity" , memoryField));	
                        }

                    }
                    // Either memory input being present triggers setMemory, which still needs both
                    // inputs to compute free slots.
                    if (newBean.hasMemoryModules() || newBean.hasRamSlotsCount()) {
                        setMemory(newBean);
                                    }
                } else if (EntityOperation.UPDATE.equals(event.request.operation)) {
                	 // Clearing logged users if workstation ownership is removed
                    preProcessingOfLoggedUserDetails(oldBean, newBean);

                    // On UPDATE, each derived value is recomputed only when its source field
                    // appears in the diff.
                    if (diffMap.containsKey("processors")) {
                    	setProcessor(newBean);
                    }
                    if (diffMap.containsKey("hard_disks") && newBean.getHardDisks() != null) {
                    	Field memoryField = EntityFields.getFieldByName(Entity.getByName("asset_computer"), "total_disk_space");
                        if(memoryField != null) {
                        	newBean.setTotalDiskSpace(CommonUtil.getTotal(newBean.getHardDisks(), "disk_capacity" , memoryField));	
                        }
                    }
                    
                        if (diffMap.containsKey("memory_modules") || diffMap.containsKey("ram_slots_count")) {
                            setMemory(newBean);
                        }
                    }
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler for every other asset type; it adds nothing beyond the common rules.
     */
    public class CustomAssetListenerUtil extends DefaultAssetListenerUtilImp {

        public CustomAssetListenerUtil() {
            super();
        }

        @Override
        public void preProcess(EntityEvent event) throws Exception {
            super.preProcess(event);
        }
    }

    /**
     * Maps a template API name to a handler. Only asset_computer has its own handler; null and any
     * other name fall back to CustomAssetListenerUtil, so the result is never null. A new inner
     * handler bound to this outer instance is built on each call.
     */
    public DefaultAssetListenerUtil getAssetListenerUtil(String apiName) {
        DefaultAssetListenerUtil assetListenerUtil = null;
        if (apiName != null) {
            switch (apiName) {
                case "asset_computer":
                    assetListenerUtil = new ComputerAssetListenerUtil();
                    break;
            }
        }
        if (assetListenerUtil == null) {
            assetListenerUtil = new CustomAssetListenerUtil();
        }
        return assetListenerUtil;
    }

    /**
     * Entry point: resolves the entity name to its closest template API name through
     * AssetModuleEntityUtil, so the handler is picked by that template name rather than by the
     * entity's own name. It then runs that handler on the event.
     */
    public void preProcess(EntityEvent event) throws Exception {
    	String apiName = event.request.entity.getName();
    	final String parentApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName,event.request);
    	DefaultAssetListenerUtil assetListenerUtil = getAssetListenerUtil(parentApiName);
        if (assetListenerUtil != null) {
            assetListenerUtil.preProcess(event);
        }
    }
   
}
