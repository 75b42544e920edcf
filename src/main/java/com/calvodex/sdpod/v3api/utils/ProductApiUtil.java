/*
 * Connects API requests to ProductUtil for products. It forwards product type changes taken from
 * new and old ProductBean objects, and wraps dependency counts into an APIResult. A lazily created
 * shared instance is handed out by getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.ProductBean;

import org.json.JSONObject;

public class ProductApiUtil {

    private static ProductApiUtil util =  null;

    /**
     * Creates the instance on the first call; if construction throws, the exception is dropped and
     * null is returned.
     */
    public static ProductApiUtil getInstance(){
        if(util == null){
            try{
                util = new ProductApiUtil();
            }
            catch(Exception ex){
            }
        }
        return util;
    }

    /**
     * Does nothing when newBean or apirequest is null; oldBean is read unconditionally, so it must
     * be non-null. The product ID comes from the request's current entity, not from the beans.
     */
    public void updateProductType ( ProductBean newBean , ProductBean oldBean , APIRequest apirequest ) throws Exception
    {
        if(newBean != null && apirequest != null){
            Long productID = apirequest.inputData.getCurrentEntityID();
            Long newProductTypeID = newBean.getProductTypeID ();
            Long oldProductTypeID = oldBean.getProductTypeID ();
            ProductUtil productUtil = ProductUtil.getInstance();
            productUtil.updateProductType(productID , newProductTypeID , oldProductTypeID);
        }
    }

    public void updateType ( ProductBean newBean , ProductBean oldBean ) throws Exception
    {
        Long newTypeID = newBean.fetchAssetTypeIDOfProductType(null);
        Long oldTypeID = oldBean.fetchAssetTypeIDOfProductType(null);
        if(newTypeID != oldTypeID){
            newBean.getProductTypeID();
        }
    }

    public void updateCategory ( ProductBean newBean , ProductBean oldBean ) throws Exception
    {
        newBean.fetchAssetCategoryIDOfProductType ( null );
        oldBean.fetchAssetCategoryIDOfProductType ( null );
    }

    /**
     * Counts for the single entityId when it is set, otherwise for the input's entity ID list. A
     * null count object from ProductUtil makes this return null instead of an APIResult.
     */
    public APIResult getDependenciesCount ( APIRequest apiRequest ) throws Exception
    {
        JSONObject resultObj=null;
        ProductUtil productUtil = ProductUtil.getInstance();
        if (apiRequest.entityId !=null){
            resultObj = productUtil.getDependenciesCountObject(apiRequest.entityId);
        }else
        {
            resultObj = productUtil.getDependenciesCountObject(apiRequest.inputData.getEntityIDs());
        }
        if(resultObj !=null){
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_dependencies_count",false);
            er.setData(resultObj);
            return new APIResult(er);
        }
        return null;
    }

}
