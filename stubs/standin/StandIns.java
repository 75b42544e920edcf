// Starts every stand-in for the outside hosts on its port (the setting of the port where it has one, else its
// default), then the server, in one process: the README's start command. The server trusts the Endpoint Central
// cloud stand-in's self-signed certificate.
package standin;

import com.calvodex.servicedesk.server.SDPServer;

public class StandIns {

    public static void main(String[] args) throws Exception {
        DcCloudStandIn.start(8384);
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
            System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        }
        DcServerStandIn.start(Integer.getInteger("sdp.dc.server.port", 8383));
        SolarwindsStandIn.start(17778);
        SnmpCentralStandIn.start(8090);
        O365StandIn.start(Integer.getInteger("sdp.standin.o365.port", 8091));
        MailStandIn.start(Integer.getInteger("sdp.mail.port", 2525));
        SmsStandIn.start(Integer.getInteger("sdp.standin.sms.port", 8093));
        IdpStandIn.start(Integer.getInteger("sdp.standin.idp.port", 8094));
        SccmStandIn.start(Integer.getInteger("sdp.standin.sccm.port", 8095));
        SDPServer.main(args);
    }
}
