// Stands in for the SCCM site: its database and its scanner.
// The database: an H2 TCP server on {port} holding the database mem:sccm_{name} (name: setting
// sdp.standin.sccm.db, default CM_SDP), filled by the SQL script of the setting sdp.standin.sccm.data (its
// tables, e.g. v_R_System (ResourceID, Name0, ...), and its logins: CREATE USER ... PASSWORD ...). The driver
// stand-ins (net.sourceforge.jtds.jdbc.Driver, com.microsoft.sqlserver.jdbc.SQLServerDriver) lead the
// program's connections there; an SCCM connector of the program names host localhost, this port and the name.
// The scanner: start also writes the scanner launcher SCCMScheduler.sh (and .bat) into the working folder, which
// the program runs with a key, the scan's audit token and its callback URL. The scan reads the connector from
// Attachments/SCCM/SCCMGet/{token}.json, reads the machines (v_R_System.Name0) from the database, compares
// them with the ones of the last scan and writes Attachments/SCCM/SCCMUpdate/{token}.json with the counts.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.json.JSONObject;

public class SccmStandIn {

    private static final String ADMIN = "SCCM_STANDIN";
    private final Server server;
    private final Connection own;

    private SccmStandIn(Server server, Connection own) {
        this.server = server;
        this.own = own;
    }

    public static SccmStandIn start(int port) throws Exception {
        String name = System.getProperty("sdp.standin.sccm.db", "CM_SDP");
        String password = UUID.randomUUID().toString();
        Connection own = DriverManager.getConnection("jdbc:h2:mem:sccm_" + name + ";DB_CLOSE_DELAY=-1", ADMIN, password);
        String data = System.getProperty("sdp.standin.sccm.data");
        if (data != null && !data.isEmpty()) {
            try (Reader script = Files.newBufferedReader(Paths.get(data), StandardCharsets.UTF_8)) {
                RunScript.execute(own, script);
            }
        }
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        String url = "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:sccm_" + name;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = System.getProperty("java.class.path");
        Files.writeString(Paths.get("SCCMScheduler.sh"), "#!/bin/sh\nexec '" + java + "' -cp '" + classPath + "' standin.SccmStandIn scan '"
                + url + "' '" + password + "' \"$@\"\n");
        Files.writeString(Paths.get("SCCMScheduler.bat"), "@\"" + java + "\" -cp \"" + classPath + "\" standin.SccmStandIn scan \"" + url + "\" \""
                + password + "\" %*\r\n");
        return new SccmStandIn(server, own);
    }

    public int getPort() {
        return server.getPort();
    }

    /** Stops the database and removes the scanner launchers. */
    public void stop() throws Exception {
        server.stop();
        own.close();
        Files.deleteIfExists(Paths.get("SCCMScheduler.sh"));
        Files.deleteIfExists(Paths.get("SCCMScheduler.bat"));
    }

    /** One scan: args are the database URL, the stand-in's password, then the program's key, audit token and callback URL. */
    static void scan(String url, String password, String auditToken) throws Exception {
        Path folder = Paths.get("Attachments", "SCCM");
        JSONObject connector = new JSONObject(Files.readString(folder.resolve("SCCMGet").resolve(auditToken + ".json")));
        List<String> machines = new ArrayList<>();
        List<String> added = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url, ADMIN, password); Statement st = con.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS \"STANDIN_SCANNED\" (\"SCCMID\" BIGINT, \"NAME\" VARCHAR)");
            try (ResultSet rs = st.executeQuery("SELECT \"Name0\" FROM \"v_R_System\" ORDER BY \"Name0\"")) {
                while (rs.next()) {
                    machines.add(rs.getString(1));
                }
            }
            List<String> known = new ArrayList<>();
            try (PreparedStatement ps = con.prepareStatement("SELECT \"NAME\" FROM \"STANDIN_SCANNED\" WHERE \"SCCMID\" = ?")) {
                ps.setLong(1, connector.getLong("SCCMID"));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        known.add(rs.getString(1));
                    }
                }
            }
            machines.stream().filter(m -> !known.contains(m)).forEach(added::add);
            known.stream().filter(m -> !machines.contains(m)).forEach(deleted::add);
            try (PreparedStatement del = con.prepareStatement("DELETE FROM \"STANDIN_SCANNED\" WHERE \"SCCMID\" = ?");
                 PreparedStatement ins = con.prepareStatement("INSERT INTO \"STANDIN_SCANNED\" (\"SCCMID\", \"NAME\") VALUES (?, ?)")) {
                del.setLong(1, connector.getLong("SCCMID"));
                del.executeUpdate();
                for (String machine : machines) {
                    ins.setLong(1, connector.getLong("SCCMID"));
                    ins.setString(2, machine);
                    ins.executeUpdate();
                }
            }
        }
        JSONObject audit = new JSONObject().put("endTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()))
                .put("totalScanned", machines.size()).put("totalSuccess", machines.size())
                .put("newlyAdded", added.size()).put("newlyAddedList", String.join(",", added))
                .put("totalDeleted", deleted.size()).put("deletedList", String.join(",", deleted));
        JSONObject update = new JSONObject().put("sccmid", String.valueOf(connector.get("SCCMID"))).put("audittoken", auditToken).put("auditUpdate", audit.toString());
        Files.createDirectories(folder.resolve("SCCMUpdate"));
        Path part = folder.resolve("SCCMUpdate").resolve(auditToken + ".part");
        Files.writeString(part, update.toString());
        Files.move(part, folder.resolve("SCCMUpdate").resolve(auditToken + ".json"), StandardCopyOption.ATOMIC_MOVE);
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 5 && "scan".equals(args[0])) {
            scan(args[1], args[2], args[4]);
            return;
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.standin.sccm.port", "8095"));
        start(port);
        System.out.println("SCCM stand-in (database and scanner) on port " + port + ", launcher " + new File("SCCMScheduler.sh").getAbsolutePath());
        Thread.currentThread().join();
    }
}
