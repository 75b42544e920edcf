/*
 * Reshapes a remote-session audit record into the entry format of a history timeline.
 * transformEntityJSON first lets the parent transformer fill the object. It then copies the user
 * and start time into by and time, splits the start time's display text into separate date and
 * time strings, and builds a diff list of three HTML snippets for tool, status and comments. Free
 * text passes through escapeHtml before it is joined into that markup, and the raw source keys are
 * removed only at the end, after every read that needs them.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSessionHistoryTransformer extends EntityTransformer {

    public RemoteSessionHistoryTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        // The parent fills the fields first; every read below expects user, start_time,
        // rds_methods, is_success, comments and user_comment to be present in the object it
        // produced.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        SDResourceBundle res = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        // A null object is returned untouched; nothing after this check runs for it.
        if(entityJSON != null){

            entityJSON.put("display_operation_name","Remote Session Taken");
            entityJSON.put("className","sdp-glyph sdp-glyph-edit2");


            JSONArray displayValueJsonArr = new JSONArray();

            // by and time refer to the same objects as user and start_time, so removing those
            // source keys at the end leaves the copies in place, and the date and time added to
            // time also appear on the start_time object until it is removed.
            entityJSON.put("by", entityJSON.get("user"));
            entityJSON.put("time", entityJSON.get("start_time"));


            // The display value must match the parse pattern below, or parse throws ParseException
            // and the whole transform fails.
            String dateTimeString = (String) ((JSONObject)entityJSON.get("start_time")).get("display_value");

            // Locale.US fixes the English month abbreviations and AM/PM markers, so parsing does
            // not depend on the server's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
            Date datetimeObject = dateFormat.parse(dateTimeString);

            // The one parsed Date is formatted twice to split it: the date part keeps month, day
            // and year, and the hh:mm a pattern below gives the time part, so a display value
            // ending in 03:07 PM yields time "03:07 PM".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            String dateFormatted = dateFormatter.format(datetimeObject);

            SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
            String timeFormatted = timeFormatter.format(datetimeObject);


            ((JSONObject)entityJSON.get("time")).put("date",dateFormatted);
            ((JSONObject)entityJSON.get("time")).put("time",timeFormatted);

            String type = "";

            // Only the exact tool name "UEM Product" yields text; any other name leaves type
            // empty, yet the first diff entry is still added with an empty current_value.
            if(((JSONObject)entityJSON.get("rds_methods")).get("name").equals("UEM Product")){
                type = "<span class='update'>Remote Control Tool : </span><span style='font-weight:bold;'> UEM Product </span>";
            }

            JSONObject currentValueObject1 = new JSONObject();
            currentValueObject1.put("current_value",type);
            // put starts diff with a single object, and the two accumulate calls below append to
            // it rather than replace it, so diff ends holding tool, status and comment entries in
            // that order.
            entityJSON.put("diff",currentValueObject1);

            String sts = "";
            // is_success is cast to Boolean and unboxed, so a missing or non-Boolean value throws
            // instead of counting as failed. Only the failed branch appends the escaped comments
            // text, and a null comment shows as "null".
            if((Boolean)entityJSON.get("is_success")){
                sts = "<span class='update'>Status : </span>" +
                        "<span aria-hidden='true' class='sdp-glyph sdp-glyph-success-green'></span>" +
                        "<span style='font-weight:bold;'> Success</span>";
            }
            else{
                sts = "<span class='update'>Status : </span>" +
                        "<span aria-hidden='true' class='sdp-glyph sdp-glyph-failure-red'></span>" +
                        "<span style='font-weight:bold;'> Failed - </span>" + escapeHtml(entityJSON.get("comments"));
            }


            JSONObject currentValueObject2 = new JSONObject();
            currentValueObject2.put("current_value",sts);
            entityJSON.accumulate("diff",currentValueObject2);

            // user_comment is escaped the same way, so a stored "<b>" shows as text rather than
            // markup, and a null value shows as "null".
            String cmt = "<span class='update'>User Comment(s) : </span><span style='font-weight:bold;'> "+escapeHtml(entityJSON.get("user_comment"))+"</span>";



            JSONObject currentValueObject3 = new JSONObject();
            currentValueObject3.put("current_value",cmt);
            entityJSON.accumulate("diff",currentValueObject3);

            // These removals come last because the reads above still need the raw keys; afterwards
            // only the display fields built here remain beside any other keys the parent set.
            entityJSON.remove("start_time");
            entityJSON.remove("comments");
            entityJSON.remove("user");
            entityJSON.remove("user_comment");
            entityJSON.remove("rds_methods");
            entityJSON.remove("rds_audit_id");
            entityJSON.remove("is_success");
            entityJSON.remove("file_name");
            entityJSON.remove("end_time");

        }
    }

    /**
     * Replaces the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;". A null value becomes "null".
     */
    private static String escapeHtml(Object value) {
        // String.valueOf maps null to "null" instead of throwing, so escaping never fails on a
        // missing value; the builder starts at the input length and grows as entities lengthen the
        // text.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
