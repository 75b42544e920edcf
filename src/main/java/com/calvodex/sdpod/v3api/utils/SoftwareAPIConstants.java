package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of the software entities.
 */
public class SoftwareAPIConstants {

    /**
     * Software sub-entities of an asset whose changes are kept in the asset's history.
     */
    public static final List<String> HISTORY_NEEDED_SUBENTITIES = Arrays.asList("software_installation", "service_pack_installation");

    /**
     * Text fields of an installation that are stored as "-" rather than empty.
     */
    public static final List<String> SOFTWARE_INSTALLATION_NOT_NULLABLE_FIELDS = Arrays.asList("version", "location");

    public static final List<String> SERVICE_PACK_INSTALLATION_NOT_NULLABLE_FIELDS = Arrays.asList("version");
}
