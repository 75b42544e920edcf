/*
 * Provides criteria on ContractDetails.RESOURCEID and a left join from Resources to
 * ContractDetails on RESOURCEID, through one shared instance from getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetContractAssociationDO extends CommonDO {
    
	private static final Logger LOGGER = Logger.getLogger(AssetContractAssociationDO.class.getName());
	private static AssetContractAssociationDO util = null;

	public static synchronized AssetContractAssociationDO getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetContractAssociationDO();
				}
			} catch (Exception e) /* Catch exception if any */ {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}
	
	/**
	 * A negative comparator yields null. Otherwise RESOURCEID is compared with null under that
	 * comparator.
	 */
	public Criteria getResourceCriteria(int comparator) {

		Criteria criteria = null;
		if (comparator > -1) {
			criteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), null, comparator);
		}
		return criteria;
	}

	public Criteria getCriteria() {
		return getResourceCriteria(0);
	}
	
	/**
	 * Uses comparator 0 just as getCriteria does, so both methods return the same criterion.
	 */
	public Criteria getExcludeResourceCriteria() {
		return getResourceCriteria(0);
	}
	
	/**
	 * Delegates to the inherited check with this class's fixed table pair, Resources to
	 * ContractDetails.
	 */
	public Boolean isJoinNeeded(Collection<Join> joins) {
		return isJoinNeeded("Resources","ContractDetails",joins);
	}
	
	/**
	 * LEFT_JOIN keeps Resources rows that have no matching ContractDetails row, with the
	 * ContractDetails columns left null.
	 */
	public Join getResourceContractAssociationJoin(){
		Join resourceContractAssociationJoin=new Join("Resources", "ContractDetails",
			    new String[] {"RESOURCEID"},
			    new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
		return resourceContractAssociationJoin;
	}
}
