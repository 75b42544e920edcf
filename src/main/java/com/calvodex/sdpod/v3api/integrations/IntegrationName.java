/*
 * Maps each integration constant to a fixed string; the strings mix camel-case keys like "msTeams"
 * with spaced names like "UEM Products", so lookups by string must match that exact text.
 */
package com.calvodex.sdpod.v3api.integrations;

public enum IntegrationName {
    MSTEAMS("msTeams"),
    OUTLOOK_OFFICE("outlookOffice"),
    CALLBACK_FUNCTIONS("callbackFunctions"),
    MSCALENDAR("msCalendar"),
    SITE24X7_INTEGRATION("Site24x7 Integration"),
    PAM360("PAM360"),
    UEM_PRODUCTS("UEM Products"),
    OPMANAGER("OpManager"),
    WHATSAPP("whatsapp"),
    KEY_MANAGER_PLUS("Key Manager Plus"),
    ADSelfService_PLUS("ADSelfService Plus"),
    ADMANAGER_PLUS("ADManager Plus"),
    PASSWORD_MANAGER_PRO("Password Manager Pro"),
    EVENTLOG_ANALYZER("Eventlog Analyzer"),
    MOBILE_DEVICE_MANAGER_PLUS("Mobile Device Manager Plus");


    private final String integrationName;

    IntegrationName(String integrationName) {
        this.integrationName = integrationName;
    }

    /**
     * Returns the constructor's string, not name(): MSTEAMS gives "msTeams".
     */
    public String getIntegrationName() {
        return integrationName;
    }
}
