package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which sites a technician works for (UserSiteMapping USERID, SITEID). A technician mapped to no
 * site works for every site; one mapped to sites sees records of those sites and records without a site.
 * Sites are SiteDefinition (SITEID, PARENT_SITEID, ISDELETED), groups QueueDefinition (QUEUEID, SITEID, ISDELETED).
 */
public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The user's sites; empty when the user is not limited to sites. */
    private static List<Long> mappedSites(Long userId) throws Exception {
        List<Long> sites = new ArrayList<>();
        DataObject dobj = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
        for (Iterator<?> it = dobj.getRows("UserSiteMapping"); it.hasNext();) {
            sites.add((Long) ((Row) it.next()).get("SITEID"));
        }
        return sites;
    }

    private static Long currentUser() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    public Criteria getSiteRestrictedCriteria(String table, String column) throws Exception {
        return getSiteRestrictedCriteria(currentUser(), table, column);
    }

    /** Records of the user's sites or of no site; every record when the user is not limited to sites. */
    public Criteria getSiteRestrictedCriteria(Long userId, String table, String column) throws Exception {
        List<Long> sites = mappedSites(userId);
        Criteria noSite = new Criteria(Column.getColumn(table, column), null, QueryConstants.EQUAL);
        if (sites.isEmpty()) {
            return noSite.or(new Criteria(Column.getColumn(table, column), null, QueryConstants.NOT_EQUAL));
        }
        return noSite.or(new Criteria(Column.getColumn(table, column), sites.toArray(), QueryConstants.IN));
    }

    public ArrayList<Long> getAssociatedAndReferencedSites(Long userId) throws Exception {
        List<Long> mapped = mappedSites(userId);
        ArrayList<Long> sites = new ArrayList<>();
        DataObject all = DataAccess.get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<?> it = all.getRows("SiteDefinition"); it.hasNext();) {
            Row site = (Row) it.next();
            Long id = (Long) site.get("SITEID");
            if (mapped.isEmpty() || mapped.contains(id) || mapped.contains(site.get("PARENT_SITEID"))) {
                sites.add(id);
            }
        }
        return sites;
    }

    public boolean siteTechAccessibility(Long siteId) throws Exception {
        return siteTechAccessibility(siteId, currentUser(), null);
    }

    public boolean siteTechAccessibility(Long siteId, Long userId, String module) throws Exception {
        List<Long> sites = mappedSites(userId);
        return siteId == null || sites.isEmpty() || sites.contains(siteId);
    }

    public boolean validateLoggedInSiteTech(Long siteId) throws Exception {
        return siteTechAccessibility(siteId);
    }

    public boolean isCommonSiteExistWithTechnicians(Long userId, Long otherUserId) throws Exception {
        List<Long> sites = mappedSites(userId);
        List<Long> others = mappedSites(otherUserId);
        if (sites.isEmpty() || others.isEmpty()) {
            return true;
        }
        sites.retainAll(others);
        return !sites.isEmpty();
    }

    public boolean isCommonSiteExistWithLoggedInTech(Long userId) throws Exception {
        return isCommonSiteExistWithTechnicians(userId, currentUser());
    }

    /** The site the given site takes its settings from (itself when it has no parent); an unknown site throws. */
    public Long getParentSiteID(Long siteId) throws Exception {
        DataObject dobj = DataAccess.get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new Exception("Invalid site id passed to getParentSiteID() Site " + siteId);
        }
        Object parent = dobj.getFirstRow("SiteDefinition").get("PARENT_SITEID");
        return parent == null ? siteId : (Long) parent;
    }

    public HashMap<Long, Long> getGroupVsSite() throws Exception {
        HashMap<Long, Long> map = new HashMap<>();
        DataObject dobj = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<?> it = dobj.getRows("QueueDefinition"); it.hasNext();) {
            Row row = (Row) it.next();
            map.put((Long) row.get("QUEUEID"), (Long) row.get("SITEID"));
        }
        return map;
    }

    /** Whether the technician works for the group's site. */
    public Boolean validateGroupTech(Long groupId, Long userId) throws Exception {
        if (!getGroupVsSite().containsKey(groupId)) {
            return Boolean.FALSE;
        }
        return siteTechAccessibility(getGroupVsSite().get(groupId), userId, null);
    }

    /** Users whose sites are (comparator IN) or are not (NOT_IN) among the signed-in technician's sites. */
    public Criteria getCriteriaForUserSiteFilter(int comparator) throws Exception {
        List<Long> sites = getAssociatedAndReferencedSites(currentUser());
        return new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.toArray(), comparator);
    }

    /** Records made by technicians who share a site with the user (all when the user is not limited to sites). */
    public Criteria getLogicalTechForLoggedInTech(Long userId, String table, String column, boolean includeSelf) throws Exception {
        List<Long> sites = mappedSites(userId);
        List<Long> techs = new ArrayList<>();
        if (includeSelf) {
            techs.add(userId);
        }
        if (sites.isEmpty()) {
            return new Criteria(Column.getColumn(table, column), null, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn(table, column), null, QueryConstants.EQUAL));
        }
        DataObject dobj = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN));
        for (Iterator<?> it = dobj.getRows("UserSiteMapping"); it.hasNext();) {
            Long tech = (Long) ((Row) it.next()).get("USERID");
            if (!techs.contains(tech) && (includeSelf || !tech.equals(userId))) {
                techs.add(tech);
            }
        }
        return new Criteria(Column.getColumn(table, column), techs.toArray(), QueryConstants.IN);
    }
}
