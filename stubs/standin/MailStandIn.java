// Stands in for the outgoing mail server: a plain SMTP server (HELO/EHLO, MAIL FROM, RCPT TO, DATA, RSET,
// NOOP, QUIT) that keeps each mail it is sent as a file <n>.eml in the folder of the setting
// sdp.standin.mail.dir (default standin-mail), headed by X-Envelope-From / X-Envelope-To lines, where a try
// reads it. Recipients of the domains of the setting sdp.standin.mail.refuse (comma-separated) are refused
// (550). Settings that point the program here: sdp.mail.host (localhost) and sdp.mail.port ({port}).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MailStandIn {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private final ServerSocket socket;

    private MailStandIn(ServerSocket socket) {
        this.socket = socket;
    }

    public static MailStandIn start(int port) throws IOException {
        MailStandIn standIn = new MailStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(standIn::accept, "MailStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    /** The folder the mails are kept in. */
    public static Path folder() {
        return Paths.get(System.getProperty("sdp.standin.mail.dir", "standin-mail"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread session = new Thread(() -> session(client), "MailStandIn-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void session(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            List<String> refused = Arrays.asList(System.getProperty("sdp.standin.mail.refuse", "").toLowerCase().split("\\s*,\\s*"));
            reply(out, "220 localhost mail stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                if (command.equals("HELO") || command.equals("EHLO")) {
                    reply(out, "250 localhost");
                } else if (line.toUpperCase().startsWith("MAIL FROM:")) {
                    from = address(line.substring(10));
                    to.clear();
                    reply(out, "250 OK");
                } else if (line.toUpperCase().startsWith("RCPT TO:")) {
                    String address = address(line.substring(8));
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else if (refused.contains(address.substring(address.indexOf('@') + 1).toLowerCase())) {
                        reply(out, "550 No such user here: " + address);
                    } else {
                        to.add(address);
                        reply(out, "250 OK");
                    }
                } else if (command.equals("DATA")) {
                    if (to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder mail = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n");
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        mail.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    Files.createDirectories(folder());
                    Path file = folder().resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".eml");
                    Files.writeString(file, mail.toString(), StandardCharsets.UTF_8);
                    from = null;
                    to.clear();
                    reply(out, "250 OK queued as " + file.getFileName());
                } else if (command.equals("RSET")) {
                    from = null;
                    to.clear();
                    reply(out, "250 OK");
                } else if (command.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (command.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else {
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String address(String text) {
        String value = text.trim();
        int lt = value.indexOf('<');
        int gt = value.indexOf('>');
        return lt >= 0 && gt > lt ? value.substring(lt + 1, gt) : value;
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.mail.port", "2525"));
        System.out.println("Mail stand-in on port " + start(port).getPort() + ", mails kept in " + folder().toAbsolutePath());
        Thread.currentThread().join();
    }
}
