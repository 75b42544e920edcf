package com.calvodex.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attachment types that the viewer can preview, with their content types (setting
 * sdp.attachment.preview.types: extension=content type, comma separated).
 */
public class AttachmentSettingsUtil {

    public static Map<String, String> getPreviewSupportedExtensions() {
        Map<String, String> extensions = new LinkedHashMap<>();
        String types = System.getProperty("sdp.attachment.preview.types",
                "pdf=application/pdf,png=image/png,jpg=image/jpeg,jpeg=image/jpeg,gif=image/gif,bmp=image/bmp,svg=image/svg+xml,txt=text/plain,csv=text/csv,mp4=video/mp4,mp3=audio/mpeg");
        for (String type : types.split(",")) {
            String[] pair = type.split("=", 2);
            extensions.put(pair[0].trim().toLowerCase(), pair.length > 1 ? pair[1].trim() : "application/octet-stream");
        }
        return extensions;
    }
}
