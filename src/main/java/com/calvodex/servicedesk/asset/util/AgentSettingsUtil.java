/*
 * Reads agent configuration values from the AgentSettings table, where each row pairs a PARAMNAME
 * with a string PARAMVALUE. The whole table is loaded into a cache entry keyed
 * AGENT_CONFIGURATIONS. Each lookup filters that cached DataObject by name rather than querying
 * the table again. The TCP helpers are built on getAgentParameter: one compares the enabled flag
 * with the exact string "true", and two split comma-separated lists of protocols and ciphers.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

public class AgentSettingsUtil {
	private static AgentSettingsUtil tcpSettingsUtil = null;

	private ArrayList<String> defaultProtocols = null;
	private ArrayList<String> defaultCiphers = new ArrayList<>();

	/**
	 * Creates the single instance lazily on the first call and returns that same object on every
	 * later call.
	 */
	public static AgentSettingsUtil getInstance() throws Exception {
		if(tcpSettingsUtil == null) {
			tcpSettingsUtil = new AgentSettingsUtil();
		}
		return tcpSettingsUtil;
	}
	private Row getAgentSettingsRow(String parameterName) throws Exception {
		DataObject tcpDO = getAgentDataObject();
		return tcpDO.getRow("AgentSettings", getAgentSettingsCriteria(parameterName));
	}
	private Criteria getAgentSettingsCriteria(String parameterName) {
		Criteria c = new Criteria(Column.getColumn("AgentSettings", "PARAMNAME"), parameterName, QueryConstants.EQUAL);
		return c;
	}

	private DataObject getAgentDataObject() throws Exception {
		// The table is fetched only on a cache miss.
		if(CacheUtil.getFromCache("AGENT_CONFIGURATIONS")!=null) {
			return (DataObject)CacheUtil.getFromCache("AGENT_CONFIGURATIONS");
		}
		// A null Criteria fetches every AgentSettings row, so one cached object serves all
		// parameter names.
		DataObject agentDO = DataAccessUtil.getInstance().get("AgentSettings",(Criteria)null);
		ArrayList<String> affectedTables = new ArrayList<>();
		affectedTables.add("AgentSettings");
		// The entry is registered with AgentSettings as the table it depends on.
		CacheUtil.addToCache("AGENT_CONFIGURATIONS", agentDO, affectedTables);
		return agentDO;
	}
	public String getAgentParameter(String parameterName) throws Exception {
		String value  = null;
		Row tcpRow = getAgentSettingsRow(parameterName);
		value = (String)tcpRow.get("PARAMVALUE");
		return value;
	}

	public boolean isTCPSettingsEnabled() throws Exception {
		String enabled = getAgentParameter("IS_TCP_ENABLED");
		boolean isTCPEnabled;
		// Only the exact lowercase "true" enables TCP, so "True" or a null value gives false.
		if("true".equals(enabled)) {
			isTCPEnabled = true;
		}
		else {
			isTCPEnabled = false;
		}
		return isTCPEnabled;
	}


	public String[] getDefaultCipherSuites() {
		return defaultCiphers.toArray(new String[defaultCiphers.size()]);
	}

	public String[] getEnabledTCPProtocols() throws Exception {
		String enabledProtocols = getAgentParameter("ENABLED_TCP_PROTOCOLS");
		// For "TLSv1.2,TLSv1.3" this returns two elements; spaces around the commas are not
		// trimmed.
		return enabledProtocols.split(",");
	}

	public String[] getEnabledTCPCipherSuites() throws Exception {
		String enabledCiphers = getAgentParameter("ENABLED_TCP_CIPHERS");
		return enabledCiphers.split(",");
	}
}
