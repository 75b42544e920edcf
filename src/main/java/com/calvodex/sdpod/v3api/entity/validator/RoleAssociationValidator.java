/*
 * Validates role-association requests before they are saved. For support group associations it
 * resolves the queue id from the request body or the parent, checks that a non-admin caller can
 * see that queue, and then checks the given user against the group. For site associations it drops
 * a site reference whose id is -1, and it skips internal field checks for site and region
 * associations.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleAssociationValidator extends DefaultEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(RoleAssociationValidator.class.getName());

	public RoleAssociationValidator(Entity entity) {
		super(entity);
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		try {
			super.validateAndPreProcess(oldBean, newBean);
			if (this.entity.getName().equals("support_group_role_association")) {
				Long qid = -1L;
				String qName = "";
				JSONObject qJson = null;
				// The queue comes from the body's support_group object when one is present;
				// otherwise qid is the parent id from the request's parent info, and qJson stays
				// null.
				if (newBean.has("support_group")) {
					qJson = newBean.getJSONObject("support_group");
				} else {
					qid = newBean.getParentInfo().getParentId();
				}
				// Only a group given in the body is resolved here, and an id wins over a name. A
				// name is looked up together with an optional site, which may be given by id or by
				// name; siteId stays null when no site is sent.
				if ((qid.longValue() == -1L) && (qJson != null)) {
					if (qJson.has("id")) {
						qid = Long.valueOf(qJson.getLong("id"));
					} else {
						qName = qJson.getString("name");
						Long siteId = null;
						if (qJson.has("site")) {
							JSONObject siteJson = qJson.getJSONObject("site");
							if (siteJson.has("id")) {
								siteId = Long.valueOf(siteJson.getLong("id"));
							} else if (siteJson.has("name")) {
								siteId = AssetUtil.getInstance().getSiteId(siteJson.getString("name"));
							}
						}
						qid = RoleAssociationUtil.getInstance().getQueueID(qName, siteId);
					}
				}
				// A non-admin may only use a queue that exists, is not deleted and passes the
				// caller's site restriction. The count query then returns 0 for any other queue,
				// and the request fails with 4001 on support_group. A qid of null or -1 skips this
				// check but is rejected further down.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					if (qid != null && qid.longValue() != -1L) {
						SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
						Column countColumn = Column.getColumn("QueueDefinition", "QUEUEID").count();
						query.addSelectColumn(countColumn);
						Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qid, QueryConstants.EQUAL);

						queueCrit = queueCrit.and(TechSiteMappingUtil.getInstance()
								.getSiteRestrictedCriteria("QueueDefinition", "SITEID"));
						queueCrit = queueCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),
								Boolean.valueOf(false), QueryConstants.EQUAL));

						query.setCriteria(queueCrit);
						Long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
						if (count.longValue() == 0L) {
							throw new SDPAPIException(4001, "support_group");
						}
					}
				}
				// The user is read by id, or else by name; with neither, userId stays -1 and fails
				// the check below.
				JSONObject userJson = newBean.getJSONObject("user");
				Long userId = Long.valueOf(-1L);
				if (userJson.has("id")) {
					userId = Long.valueOf(userJson.getLong("id"));
				} else if (userJson.has("name")) {
					userId = ServiceDeskUtil.getInstance().getUserID(userJson.getString("name"));
				}
				// Fails with 4001 on USER when the queue or the user could not be resolved, or
				// when validateGroupTech rejects the pair.
				if ((qid == null) || (qid.longValue() == -1L) || (userId.longValue() == -1L)
						|| (!TechSiteMappingUtil.getInstance().validateGroupTech(qid, userId).booleanValue())) {
					LOGGER.log(Level.SEVERE, "Invalid user provided in input data");
					throw new SDPAPIException(4001, "USER");
				}
			}
		} catch (SDPAPIException sdpApiEx) {
			throw sdpApiEx;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * For site_role_association only, a site reference whose id is -1 is removed from the bean
	 * before the parent fills reference ids, so the parent never sees that value. Other entities,
	 * and beans without a site, go straight to the parent.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
			throws Exception {
		if (!apiRequest.entity.getName().equals("site_role_association") || !newBean.has("site") || newBean.getEntityBeanObject("site")==null) {
		} else {
			EntityBeanObject siteJSON = newBean.getEntityBeanObject("site");
			if (siteJSON.has("id") && siteJSON.getLong("id") == -1L) {
				newBean.remove("site");
			}
		}
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
	}

	/**
	 * Site and region role associations accept every field without the internal check. Other
	 * entities use the four-argument overload, which also gets the request's import flag.
	 */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean)
			throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();

		if ((!apiRequest.entity.getName().equals("site_role_association")) && (!apiRequest.entity.getName().equals("region_role_association"))) {
			return doInternalFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean);
		}

		return true;
	}
}
