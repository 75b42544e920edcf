/*
 * Reads and writes the OAuth sign-on settings through the persistence layer. One query lists each
 * provider's AUTHENTICATION feature together with that provider's name. A second query finds the
 * LoginConfig row for OAUTH_SSO/ENABLED and either inserts it or rewrites its value. The two
 * static methods share no state with each other and can be called in any order; the public alias
 * flag is only held here for callers to set and read.
 */
package com.calvodex.servicedesk.authentication.oauthsso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * OAuth single sign-on: the login features of the providers (OAuthFeatures named AUTHENTICATION)
 * and the on/off switch (LoginConfig OAUTH_SSO/ENABLED).
 */
public class OAuthSsoUtil {

    /** Set when a provider's alias changed, so the next answer tells the admin to update the redirect URL. */
    public static Boolean aliasUpdated = Boolean.FALSE;

    /**
     * Joins each feature to its provider on PROVIDER_ID = ID, keeps only features named
     * AUTHENTICATION, and builds one JSON object per feature row with id, provider_id and name; no
     * matching rows gives an empty list.
     */
    public static List<JSONObject> getLoginFeatures() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("OAuthFeatures"));
        sq.addJoin(new Join("OAuthFeatures", "OAuthProviders", new String[]{"PROVIDER_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("OAuthFeatures", "*"));
        sq.addSelectColumn(Column.getColumn("OAuthProviders", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("OAuthFeatures", "NAME"), "AUTHENTICATION", QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        List<JSONObject> features = new ArrayList<>();
        for (Iterator<?> it = dobj.getRows("OAuthFeatures"); it.hasNext();) {
            Row feature = (Row) it.next();
            // The provider row is looked up again inside the fetched data object by id to read its
            // name; when no provider row matches, the name becomes JSON null instead of failing.
            Row provider = dobj.getRow("OAuthProviders", new Criteria(Column.getColumn("OAuthProviders", "ID"), feature.get("PROVIDER_ID"), QueryConstants.EQUAL));
            features.add(new JSONObject().put("id", feature.get("ID")).put("provider_id", feature.get("PROVIDER_ID"))
                    .put("name", provider == null ? JSONObject.NULL : provider.get("NAME")));
        }
        return features;
    }

    public static void setOAuthSsoEnabled(boolean enabled) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LoginConfig"));
        sq.addSelectColumn(Column.getColumn("LoginConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), "OAUTH_SSO", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAM_NAME"), "ENABLED", QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        // With no row yet, a new one is created and the flag is stored as the text "true" or
        // "false", the same form the else branch writes.
        if (dobj.isEmpty()) {
            Row row = new Row("LoginConfig");
            row.set("CATEGORY", "OAUTH_SSO");
            row.set("PARAM_NAME", "ENABLED");
            row.set("PARAM_VALUE", String.valueOf(enabled));
            dobj.addRow(row);
        } else {
            Row row = dobj.getFirstRow("LoginConfig");
            row.set("PARAM_VALUE", String.valueOf(enabled));
            dobj.updateRow(row);
        }
        // A single update call writes either the inserted row or the changed value.
        DataAccess.update(dobj);
    }
}
