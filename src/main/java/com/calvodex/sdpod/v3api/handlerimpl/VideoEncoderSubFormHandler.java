/*
 * Sub-form handler for video encoder assets that links VideoEncoderCameras rows to their parent
 * through RESOURCEID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class VideoEncoderSubFormHandler extends AssetSubFormHandler {
   
   public VideoEncoderSubFormHandler(Entity entity) {
      super(entity);
   }

   @Override
   public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
      // Covers both parent tables, Resources and VideoEncoderAsset; every other pair uses the
      // inherited column choice.
      if (("Resources".equals(parentTable) || "VideoEncoderAsset".equals(parentTable)) && "VideoEncoderCameras".equals(childTable)) {
         return "RESOURCEID";
      }
      return super.getParentColumnName(identifierField, parentTable, childTable);
   }
   
}
