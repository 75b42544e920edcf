/*
 * Picks out an entity's image fields and reaches stored image files, by FileInfo row within a
 * DataObject the caller already holds, or by absolute path through AttachmentAPIUtil.
 * getImageTypeFields filters the list that getImageFields builds a second time, dropping the field
 * named images.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Images of records: their files (FileInfo) and the fields of an entity that hold images (fields referring to "image").
 */
public class InlineImageUtil {

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    public static String getAbsolutePath(String path) throws Exception {
        return AttachmentAPIUtil.getInstance().getAbsolutePath(path);
    }

    public static Row getFileRow(DataObject dobj, Long fileId) throws Exception {
        return dobj.getRow("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL));
    }

    public List<Field> getImageFields(Entity entity) throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity)) {
            // The string constants are on the left, so a field whose ref entity name or name is
            // null is skipped instead of throwing. A field named images is kept whatever it refers
            // to.
            if ("image".equals(field.getRefEntityName()) || "images".equals(field.getName())) {
                fields.add(field);
            }
        }
        return fields;
    }

    public List<Field> getImageTypeFields(Entity entity) throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Field field : getImageFields(entity)) {
            // For example, from fields logo (referring to image) and images, only logo is kept.
            if (!"images".equals(field.getName())) {
                fields.add(field);
            }
        }
        return fields;
    }
}
