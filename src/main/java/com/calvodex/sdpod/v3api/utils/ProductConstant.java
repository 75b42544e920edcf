package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Constants of the product entity.
 */
public class ProductConstant {

    /**
     * The product fields shown when a product is the referred entity of a user-defined field.
     */
    public static final ArrayList<String> PRODUCT_UDF_REQUIRED_FIELDS = new ArrayList<>(Arrays.asList("name", "product_type", "manufacturer", "part_no"));
}
