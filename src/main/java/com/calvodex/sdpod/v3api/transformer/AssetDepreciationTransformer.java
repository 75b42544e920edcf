/*
 * After the default reference handling in asset depreciation list views, makes sure an embedded
 * depreciation type carries a name. When the depreciation_type reference holds a valid bean with a
 * valid id but no name, DepreciationTypeDOUtil looks up the name by id and sets it on the bean.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.DepreciationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationTypeDOUtil;

public class AssetDepreciationTransformer extends DefaultEntityTransformer {
	public AssetDepreciationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putRefObjectForListView( EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value,
								 		 ListInfo listInfo ) throws Exception {
		super.putRefObjectForListView( entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo );
		if ( "depreciation_type".equals( refEntity.getName() ) ) {
			// The cast requires the entity bean to be an AssetDepreciationBean. The type bean is
			// read through fetchDepreciationType with a null argument, after the base call has
			// placed the reference.
			AssetDepreciationBean assetDepreciationBean = (AssetDepreciationBean) entityJSON;
			DepreciationTypeBean depreciationTypeBean = assetDepreciationBean.fetchDepreciationType( null );
			if ( CommonUtil.isValidEntityBeanObject( depreciationTypeBean ) ) {
				Long depreciationTypeID = depreciationTypeBean.getId();
				// An existing name is never overwritten; the lookup runs only when name is absent.
				if ( CommonUtil.isValidLong( depreciationTypeID ) && ! depreciationTypeBean.has( "name" ) ) {
					depreciationTypeBean.setName( DepreciationTypeDOUtil.getInstance().getDepreciationTypeName( depreciationTypeID ) );
				}
			}
		}
	}
}
