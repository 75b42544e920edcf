/*
 * Pairs each named error condition of v3 API answers with its fixed numeric status code, which
 * callers read through getCode.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of the v3 API answers.
 */
public class APICodes {

    public enum CodeEnum {
        INVALID_FIELD(4001), MANDATORY_FIELD(4012), ATTACHMENT_PATH_NOT_AVAILABLE(4027), OLD_ATTACHMENT_PATH_NOT_AVAILABLE(4028);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
