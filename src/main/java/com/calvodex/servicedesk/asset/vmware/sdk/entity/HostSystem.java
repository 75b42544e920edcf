/*
 * Represents one VMware host as an entity whose fields hold the host properties fetched through
 * the vim25 SDK. getData asks for the named properties of this host under the root folder.
 * setHostProps then copies each recognised key into its field and removes that key from the map,
 * so only leftover keys reach the parent's setManagedEntityProps. Datastore, network and VM
 * references are wrapped in entity objects, and their number is capped by a global configuration
 * value. The storage and network system accessors build new wrappers from the configManager
 * property, so that property must be loaded first.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.calvodex.servicedesk.asset.vmware.sdk.util.VMwareSDKUtil;
import com.vmware.vim25.AnswerFileStatusResult;
import com.vmware.vim25.ApplyHostProfileConfigurationResult;
import com.vmware.vim25.ApplyHostProfileConfigurationSpec;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ComplianceResult;
import com.vmware.vim25.HostCapability;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostLicensableResourceInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemComplianceCheckState;
import com.vmware.vim25.HostSystemRemediationState;
import com.vmware.vim25.HostSystemResourceInfo;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostSystem extends ManagedEntity {

    AnswerFileStatusResult answerFileValidationResult;
    AnswerFileStatusResult answerFileValidationState;
    /**
     * Plain property fields hold the SDK objects exactly as returned, with no copying or
     * conversion.
     */
    HostCapability capability;
    ComplianceResult complianceCheckResult;
    HostSystemComplianceCheckState complianceCheckState;
    HostConfigInfo config;
    /**
     * getHostStorageSystem and getHostNetworkSystem need this field; it stays null until the
     * configManager property is fetched or set.
     */
    HostConfigManager configManager;
    /**
     * Filled from the host's datastore references and cut to the configured cap; null until that
     * key is processed or the setter is called.
     */
    Datastore[] datastore;
    HostHardwareInfo hardware;
    HostLicensableResourceInfo licensableResource;
    /**
     * Filled from network references with the same cap as datastores.
     */
    Network[] network;
    ApplyHostProfileConfigurationSpec precheckRemediationResult;
    ApplyHostProfileConfigurationResult remediationResult;
    HostSystemRemediationState remediationState;
    HostRuntimeInfo runtime;
    HostListSummary summary;
    HostSystemResourceInfo systemResources;
    /**
     * Filled from VM references with the same cap as datastores.
     */
    VirtualMachine[] vm;

    private static final Logger LOG = Logger.getLogger(HostSystem.class.getName());

    /**
     * Takes the reference first, but passes the connection first to the parent constructor.
     */
    public HostSystem(ManagedObjectReference mor, ServerConnection sc) {
        super(sc, mor);
    }

    public AnswerFileStatusResult getAnswerFileValidationResult() {
        return answerFileValidationResult;
    }

    public void setAnswerFileValidationResult(AnswerFileStatusResult answerFileValidationResult) {
        this.answerFileValidationResult = answerFileValidationResult;
    }

    public AnswerFileStatusResult getAnswerFileValidationState() {
        return answerFileValidationState;
    }

    public void setAnswerFileValidationState(AnswerFileStatusResult answerFileValidationState) {
        this.answerFileValidationState = answerFileValidationState;
    }

    public HostCapability getCapability() {
        return capability;
    }

    public void setCapability(HostCapability capability) {
        this.capability = capability;
    }

    public ComplianceResult getComplianceCheckResult() {
        return complianceCheckResult;
    }

    public void setComplianceCheckResult(ComplianceResult complianceCheckResult) {
        this.complianceCheckResult = complianceCheckResult;
    }

    public HostSystemComplianceCheckState getComplianceCheckState() {
        return complianceCheckState;
    }

    public void setComplianceCheckState(HostSystemComplianceCheckState complianceCheckState) {
        this.complianceCheckState = complianceCheckState;
    }

    public HostConfigInfo getConfig() {
        return config;
    }

    public void setConfig(HostConfigInfo config) {
        this.config = config;
    }

    public HostConfigManager getConfigManager() {
        return configManager;
    }

    public void setConfigManager(HostConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * When the cap cut the list, this can hold fewer datastores than the host has.
     */
    public Datastore[] getDatastores() {
        return datastore;
    }

    public void setDatastore(Datastore[] datastore) {
        this.datastore = datastore;
    }

    public HostHardwareInfo getHardware() {
        return hardware;
    }

    public void setHardware(HostHardwareInfo hardware) {
        this.hardware = hardware;
    }

    public HostLicensableResourceInfo getLicensableResource() {
        return licensableResource;
    }

    public void setLicensableResource(HostLicensableResourceInfo licensableResource) {
        this.licensableResource = licensableResource;
    }

    /**
     * When the cap cut the list, this can hold fewer networks than the host has.
     */
    public Network[] getNetworks() {
        return network;
    }

    public void setNetwork(Network[] network) {
        this.network = network;
    }

    public ApplyHostProfileConfigurationSpec getPrecheckRemediationResult() {
        return precheckRemediationResult;
    }

    public void setPrecheckRemediationResult(ApplyHostProfileConfigurationSpec precheckRemediationResult) {
        this.precheckRemediationResult = precheckRemediationResult;
    }

    public ApplyHostProfileConfigurationResult getRemediationResult() {
        return remediationResult;
    }

    public void setRemediationResult(ApplyHostProfileConfigurationResult remediationResult) {
        this.remediationResult = remediationResult;
    }

    public HostSystemRemediationState getRemediationState() {
        return remediationState;
    }

    public void setRemediationState(HostSystemRemediationState remediationState) {
        this.remediationState = remediationState;
    }

    public void setRuntime(HostRuntimeInfo runtime) {
        this.runtime = runtime;
    }

    public HostListSummary getSummary() {
        return summary;
    }

    public void setSummary(HostListSummary summary) {
        this.summary = summary;
    }

    public HostSystemResourceInfo getSystemResources() {
        return systemResources;
    }

    public void setSystemResources(HostSystemResourceInfo systemResources) {
        this.systemResources = systemResources;
    }

    /**
     * When the cap cut the list, this can hold fewer VMs than the host has.
     */
    public VirtualMachine[] getVms() {
        return vm;
    }

    public void setVm(VirtualMachine[] vm) {
        this.vm = vm;
    }

    /**
     * Builds a new wrapper on every call; it throws NullPointerException if configManager has not
     * been loaded.
     */
    public HostStorageSystem getHostStorageSystem() {
        return new HostStorageSystem(service, configManager.getStorageSystem());
    }

    /**
     * Builds a new wrapper from the network system reference; configManager must be set first.
     */
    public HostNetworkSystem getHostNetworkSystem() {
        return new HostNetworkSystem(service, configManager.getNetworkSystem());
    }

    /**
     * requiredProps are passed unchanged to the property fetch, so only those properties come
     * back. Because setHostProps removes the keys it handles, the isEmpty check runs the parent's
     * setter only when some keys are left over for ManagedEntity.
     */
    @Override
    public void getData(String... requiredProps) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        Folder rootFolder = service.getServiceInstance().getRootFolder();
        Map<String, Object> hostProps = VMwareSDKUtil.getDataFromParent(getMOR(), rootFolder, "HostSystem", requiredProps);
        setHostProps(hostProps);
        if (!hostProps.isEmpty()) {
            setManagedEntityProps(hostProps);
        }
    }

    /**
     * Goes through the map once and assigns each known key to its field, removing that key so
     * callers see only the unhandled keys afterwards. Any exception ends the whole pass: a bad
     * cast, a non-numeric cap or an out-of-range cap. The entry being handled and every later one
     * stay in the map and unset, and the error is only logged.
     */
    public void setHostProps(Map<String, Object> hostProps) {
        Iterator<Map.Entry<String, Object>> iterator = hostProps.entrySet().iterator();
        try {
            // The cap is parsed before the loop, so a non-numeric EXSI_MAXCOUNT_VALUE throws here
            // and leaves every entry in the map.
            String maxMOcount = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXSI_MAXCOUNT_VALUE", "EXSISCAN");
            int maxCount = Integer.parseInt(maxMOcount);
            // Upper bound for the configured cap. A cap of 0 or less, or above 1000, is rejected
            // as soon as a non-null datastore, network or vm list is reached.
            int max_value = 1000;

            while (iterator.hasNext()) {
                // Reset for each entry, so only keys matched by a case are removed.
                boolean found = false;
                Map.Entry<String, Object> entry = iterator.next();

                switch (entry.getKey()) {
                    case "answerFileValidationResult":
                        this.answerFileValidationResult = (AnswerFileStatusResult) entry.getValue();
                        found = true;
                        break;

                    case "answerFileValidationState":
                        this.answerFileValidationState = (AnswerFileStatusResult) entry.getValue();
                        found = true;
                        break;

                    case "datastore": {
                        ArrayOfManagedObjectReference datastoreArray = (ArrayOfManagedObjectReference) entry.getValue();
                        // A null value keeps the earlier array, yet the key is still counted as
                        // found and removed.
                        if (datastoreArray != null) {
                            // The range check runs only when a list is present. Its
                            // IllegalArgumentException is caught below, so the fields keep
                            // whatever was set before the failing entry.
                            if (maxCount <= 0 || maxCount > max_value) {
                                LOG.log(Level.INFO, "Unable to process HostSystem for ESXI scan. Datastore limit exceeded upto 1000: {0} ", maxCount);
                                throw new IllegalArgumentException("Datastore limit exceeds allowed maximum of " + max_value);
                            }

                            List<ManagedObjectReference> datastoremoRef = datastoreArray.getManagedObjectReference();
                            int datastoreCount = datastoremoRef.size();
                            // The array has the smaller of the list size and the cap as its length
                            // and keeps the first references in SDK order. For example, 120
                            // datastores with a cap of 50 give a 50-element array plus the log
                            // line below.
                            int limit = Math.min(datastoreCount, maxCount);
                            datastore = new Datastore[limit];
                            for (int i = 0; i < limit; i++) {
                                datastore[i] = new Datastore(datastoremoRef.get(i), this.service);
                            }

                            // Logged only when some references were dropped.
                            if (datastoreCount > maxCount) {
                                LOG.log(Level.INFO, "Only {0} datastore is added. Need to change the Max limit.", maxCount);
                            }
                        }
                        found = true;
                        break;
                    }

                    case "capability":
                        this.capability = (HostCapability) entry.getValue();
                        found = true;
                        break;

                    // Uses the same range check and truncation as datastores, with its own log and
                    // error text.
                    case "network": {
                        ArrayOfManagedObjectReference networkArray = (ArrayOfManagedObjectReference) entry.getValue();
                        if (networkArray != null) {
                            if (maxCount <= 0 || maxCount > max_value) {
                                LOG.log(Level.INFO, "Unable to process HostSystem for ESXI scan. Network limit exceeded upto 1000 : {0} ", maxCount);
                                throw new IllegalArgumentException("Network limit exceeds allowed maximum of " + max_value);
                            }

                            List<ManagedObjectReference> networks = networkArray.getManagedObjectReference();
                            int networkCount = networks.size();
                            // A host with zero networks gets an empty array, not null.
                            int limit = Math.min(networkCount, maxCount);

                            network = new Network[limit];
                            for (int i = 0; i < limit; i++) {
                                network[i] = new Network(networks.get(i), this.service);
                            }

                            if (networkCount > maxCount) {
                                LOG.log(Level.INFO, "Only {0} Network is added. Need to change the Max limit.", maxCount);
                            }
                        }
                        found = true;
                        break;
                    }

                    // Capped in the same way. For example, with a cap of 1000 and 3 VMs, all 3 are
                    // wrapped and nothing is logged.
                    case "vm": {
                        ArrayOfManagedObjectReference vmArray = (ArrayOfManagedObjectReference) entry.getValue();
                        if (vmArray != null) {
                            if (maxCount <= 0 || maxCount > max_value) {
                                LOG.log(Level.INFO, "Unable to process HostSystem for ESXI scan. VM limit exceeded: {0} ", maxCount);
                                throw new IllegalArgumentException("VM limit exceeds allowed maximum of " + max_value);
                            }

                            List<ManagedObjectReference> vms = vmArray.getManagedObjectReference();
                            int vmCount = vms.size();
                            int limit = Math.min(vmCount, maxCount);

                            vm = new VirtualMachine[limit];
                            for (int i = 0; i < limit; i++) {
                                vm[i] = new VirtualMachine(vms.get(i), this.service);
                            }

                            // Reached only when the VM list was longer than the cap.
                            if (vmCount > maxCount) {
                                LOG.log(Level.INFO, "Only {0} vm is added. Need to change the Max limit.", maxCount);
                            }
                        }
                        found = true;
                        break;
                    }

                    case "complianceCheckResult":
                        this.complianceCheckResult = (ComplianceResult) entry.getValue();
                        found = true;
                        break;

                    case "complianceCheckState":
                        this.complianceCheckState = (HostSystemComplianceCheckState) entry.getValue();
                        found = true;
                        break;

                    // A value of an unexpected type throws ClassCastException here and stops the
                    // pass for every remaining key.
                    case "config":
                        this.config = (HostConfigInfo) entry.getValue();
                        found = true;
                        break;

                    // Storing this value is what enables the storage and network system accessors.
                    case "configManager":
                        this.configManager = (HostConfigManager) entry.getValue();
                        found = true;
                        break;

                    case "hardware":
                        this.hardware = (HostHardwareInfo) entry.getValue();
                        found = true;
                        break;

                    case "licensableResource":
                        this.licensableResource = (HostLicensableResourceInfo) entry.getValue();
                        found = true;
                        break;

                    case "precheckRemediationResult":
                        this.precheckRemediationResult = (ApplyHostProfileConfigurationSpec) entry.getValue();
                        found = true;
                        break;

                    case "remediationResult":
                        this.remediationResult = (ApplyHostProfileConfigurationResult) entry.getValue();
                        found = true;
                        break;

                    case "remediationState":
                        this.remediationState = (HostSystemRemediationState) entry.getValue();
                        found = true;
                        break;

                    case "runtime":
                        this.runtime = (HostRuntimeInfo) entry.getValue();
                        found = true;
                        break;

                    case "summary":
                        this.summary = (HostListSummary) entry.getValue();
                        found = true;
                        break;

                    case "systemResources":
                        this.systemResources = (HostSystemResourceInfo) entry.getValue();
                        found = true;
                        break;

                }
                // Removal goes through the iterator, so the map can shrink during the loop. Keys
                // that no case matched stay for the parent class.
                if (found) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // The error is logged at INFO with its stack trace, and the caller is not told;
            // getData then goes on with the leftover map.
            LOG.log(Level.INFO, "Unable to set the Host props..", e);
        }
    }
}
