// Starts every stand-in for the outside hosts on its default port, then the server, in one process: the README's
// start command. The server trusts the Endpoint Central cloud stand-in's self-signed certificate.
package standin;

import com.calvodex.servicedesk.server.SDPServer;

public class StandIns {

    public static void main(String[] args) throws Exception {
        DcCloudStandIn.start(8384);
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
            System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        }
        DcServerStandIn.start(8383);
        VCenterStandIn.start(8443);
        SolarwindsStandIn.start(17778);
        SnmpCentralStandIn.start(8090);
        O365StandIn.start(8091);
        MailStandIn.start(2525);
        SmsStandIn.start(8093);
        IdpStandIn.start(8094);
        SccmStandIn.start(8095);
        SDPServer.main(args);
    }
}
