/*
 * Break-hour admin handler whose only change is to append a sort on the entity's order field to
 * partial-data queries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

public class BreakHourHandler extends AdminEntityHandler {

  public BreakHourHandler(Entity entity) {
    super(entity);
  }

  /**
   * Orders list by 'order' field by default
   */
  @Override
  protected SelectQuery getSelectQueryForPartialData(
      Entity referringEntity, Field referringField, List<String> partialFieldsRequired)
      throws Exception {

    SelectQuery query =
        super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);

    // Resolves the order field's column through the query built above, so the sort column matches
    // how that query names it.
    Field orderField = EntityFields.getFieldByName(this.entity, "order");
    Column col = getColumn(orderField.getName(), query);
    SortColumn sortCol = new SortColumn(col, true);
    query.addSortColumn(sortCol);

    return query;
  }
}
