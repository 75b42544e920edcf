package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * The prefixes that set the display ids of records apart per module (ModuleDelimiter ID, MODULE, DELIMITER),
 * with the base delimiter between prefix and number (MODULE "BaseDelimiter").
 */
public class DelimiterUtil {

    private static final DelimiterUtil INSTANCE = new DelimiterUtil();

    /** A custom module's prefix: upper-case letters and digits, starting with a letter, up to 10. */
    public static final Pattern CM_DELIMITER_PATTERN = Pattern.compile("[A-Z][A-Z0-9]{0,9}");
    /** The base delimiter: one to three of - _ # / . : | */
    public static final Pattern BASE_DELIMITER_PATTERN = Pattern.compile("[-_#/.:|]{1,3}");

    public static DelimiterUtil getInstance() {
        return INSTANCE;
    }

    private DataObject getRows(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ModuleDelimiter"));
        sq.addSelectColumn(Column.getColumn("ModuleDelimiter", "*"));
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }

    public HashMap<Long, String> getIdVsDelimiterMap() throws Exception {
        HashMap<Long, String> map = new HashMap<>();
        for (Iterator<?> it = getRows(null).getRows("ModuleDelimiter"); it.hasNext();) {
            Row row = (Row) it.next();
            map.put((Long) row.get("ID"), (String) row.get("DELIMITER"));
        }
        return map;
    }

    /** The modules that have delimiters: the base, and the active custom modules. */
    public List<String> getEnabledModulesList() throws Exception {
        List<String> modules = new ArrayList<>();
        modules.add("BaseDelimiter");
        for (SDModule module : SDModuleUtil.getCustomConfigurations(true)) {
            modules.add(module.getName());
        }
        return modules;
    }

    /** The module's delimiter; a module without its own has the base delimiter. */
    public String getModuleBasedDelimiter(String module) throws Exception {
        DataObject dobj = getRows(new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), module, QueryConstants.EQUAL));
        if (dobj.isEmpty() && !"BaseDelimiter".equals(module)) {
            return getModuleBasedDelimiter("BaseDelimiter");
        }
        if (dobj.isEmpty()) {
            throw new IllegalStateException("No base delimiter is configured");
        }
        return (String) dobj.getFirstRow("ModuleDelimiter").get("DELIMITER");
    }
}
