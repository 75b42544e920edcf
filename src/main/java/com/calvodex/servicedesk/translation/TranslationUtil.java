package com.calvodex.servicedesk.translation;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Names of records in other languages: the entities that have them are switched on in GlobalConfig
 * (CATEGORY "Translation", PARAMETER the entity name, PARAMVALUE "true"); a record carries them as
 * "translations": {"language": "name"}.
 */
public class TranslationUtil {

    private static final TranslationUtil INSTANCE = new TranslationUtil();

    public static TranslationUtil getInstance() {
        return INSTANCE;
    }

    public boolean canPerformTranslation(Entity baseEntity, String entityName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("GlobalConfig"));
        sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Translation", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{entityName, baseEntity == null ? entityName : baseEntity.getName()}, QueryConstants.IN)));
        DataObject dobj = DataAccess.get(sq);
        return !dobj.isEmpty() && "true".equalsIgnoreCase(String.valueOf(dobj.getFirstRow("GlobalConfig").get("PARAMVALUE")));
    }

    /** Trims the translations of the record; an empty one is dropped, a language tag that is not one is refused. */
    public void preProcessInputData(EntityBeanObject bean, String entityName) throws Exception {
        JSONObject translations = bean.optJSONObject("translations");
        if (translations == null) {
            return;
        }
        for (Iterator<String> it = translations.keySet().iterator(); it.hasNext();) {
            String language = it.next();
            if (!language.matches("[a-z]{2,3}([_-][A-Za-z]{2,4})?")) {
                throw new SDPAPIException(4001, "translations");
            }
            String value = translations.optString(language, "").trim();
            if (value.isEmpty()) {
                it.remove();
            } else {
                translations.put(language, value);
            }
        }
    }
}
