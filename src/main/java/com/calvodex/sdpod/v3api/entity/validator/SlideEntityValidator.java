/*
 * Validates and pre-processes slide beans before the parent's processing. Client requests must
 * keep is_draft true. For add or update requests whose input includes slide_detail and whose type
 * is embed, the link must be an http(s) URL or must contain an iframe whose src is one. An iframe
 * link is rebuilt as a bare iframe tag holding only that src.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Validator for the slides APIs; checks the draft flag and embed links.
 *
 */
public class SlideEntityValidator extends DefaultEntityValidator {

    /**
     * This captures the double-quoted value of the first src= attribute found anywhere in the
     * link.
     */
    private static final Pattern IFRAME_SRC_PATTERN = Pattern.compile("src=\\\"([^\\\"]+)\\\"");
    /**
     * The URL must use the http or https scheme, then a host of word characters, dots and dashes,
     * then an optional path made of the listed characters; the whole string must match.
     */
    private static final Pattern URL_PATTERN =Pattern.compile("^(https?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&amp;%\\$#_@]*)?$");

    public SlideEntityValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean,
            EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();

        // Only requests from a client are limited to drafts; other callers may save a slide with
        // is_draft false.
        if ((newBean.getBoolean("is_draft") == false)
                && apiRequest.requestPolicy.fromClient) {
            throw new SDPAPIException("api.invalid.input", 4001,
                    "is_draft");
        }
        EntityOperation operation = apiRequest.operation;
        if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) {
            // Only a request that sends a slide_detail is checked; the type and link are read from
            // newBean, which holds the stored values that an update leaves out.
            JSONObject inputDataObject = apiRequest.inputData.getInputJSON();
            if (inputDataObject != null && inputDataObject.has("slide_detail")){
                if(newBean.has("type")){
                    String slide_type = newBean.getString("type");
                    if (slide_type != null && slide_type.equals("embed")){
                        String embedLink =newBean.optString("link");
                        if(embedLink == null || embedLink.isEmpty()){
                            throw new SDPAPIException(4001, "link");
                        }
                        Matcher iframeMatcher = IFRAME_SRC_PATTERN.matcher(embedLink);
                        if (iframeMatcher.find()) {
                            String src = iframeMatcher.group(1);
                            if (src == null || src.isEmpty()) {
                                throw new SDPAPIException(4001, "link");
                            }
                            Matcher urlMatcher = URL_PATTERN.matcher(src);
                            if (!urlMatcher.matches()) {
                                throw new SDPAPIException(4001, "link");
                            }
                            // The iframe is rebuilt from the checked src alone, so any other
                            // attributes or content in the submitted markup are dropped.
                            newBean.put("link","<iframe src=\"" + src + "\"> </iframe>");
                        } else if (!URL_PATTERN.matcher(embedLink.trim()).matches()) {
                            throw new SDPAPIException(4001, "link");
                        }
                    }
                }

            }
        }
        // The parent runs after the link has been rewritten, so its checks see the normalised
        // iframe.
        super.validateAndPreProcess(oldBean, newBean);
    }

}
