package com.calvodex.servicedesk.asset.loan.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** /AssetLoanAction.do turns a loan date in the user's format into its time, and refuses one not in it; with nobody signed in, it does not run. */
class AssetLoanActionTest {

    @Test
    void convertsTheDate() throws Exception {
        String[] answer = Http.call("GET", "/AssetLoanAction.do", "mode", "getDateTime", "date_format", "dd/MM/yyyy", "date_string", "01/02/2026", "is_endtime", "false");
        assertEquals("200", answer[0]);
        assertEquals(java.time.LocalDate.of(2026, 2, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), Long.parseLong(answer[1]));
        assertEquals("401", Http.callAs("nobody", "GET", "/AssetLoanAction.do", "mode", "newLoan")[0]);
    }

    @Test
    void refusesADateNotInTheFormat() throws Exception {
        String[] answer = Http.call("GET", "/AssetLoanAction.do", "mode", "getDateTime", "date_format", "dd/MM/yyyy", "date_string", "2026-02-01", "is_endtime", "false");
        assertEquals("400", answer[0], answer[1]);
    }
}
