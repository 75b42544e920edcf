/*
 * Reports whether any compliance calculation is in progress, using a counter that
 * CalculateCompliance raises and lowers.
 */
package com.adventnet.servicedesk.software.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Whether a licence compliance calculation is running.
 */
public class ComplianceCalculationUtil {

    private static ComplianceCalculationUtil instance;

    static final AtomicInteger RUNNING = new AtomicInteger();

    public static synchronized ComplianceCalculationUtil getInstance() {
        if (instance == null) {
            instance = new ComplianceCalculationUtil();
        }
        return instance;
    }

    public boolean isScheduleComplianceRunning() {
        // The value is a count, not a flag, so overlapping runs keep this true until the last one
        // finishes.
        return RUNNING.get() > 0;
    }
}
