package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;

/**
 * What the service-provider (MSP) edition adds per account: account names, two-factor
 * authentication and account-specific notification texts.
 */
public interface MSPDeskUtilStub {

    String getAccountName(Long accountId) throws Exception;

    boolean isTFA_ApplicableforUser(Long userId) throws Exception;

    boolean isTFA_SecondFactorModeEnabled(String mode) throws Exception;

    String getUserEnrolledSecondFactor(String loginName, String domainName) throws Exception;

    String getNotificationContent(String notificationType, Column column, Long accountId) throws Exception;
}
