// Stands in for the SMS gateway: takes the JSON posts of the program ({"to", "title", "message", ...}),
// keeps each as a file <n>.json in the folder of the setting sdp.standin.sms.dir (default standin-sms), where
// a try reads it, and answers per recipient ("data"): numbers (digits, optionally a leading +, 6 to 15 digits) are
// sent while credits last, anything else fails; "credits" is what is left of the setting sdp.standin.sms.credits
// (default 100, one a text sent). Setting that points the program here: sdp.sms.url (http://localhost:{port}/sms).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class SmsStandIn extends HttpStandIn {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private final AtomicInteger credits = new AtomicInteger(Integer.getInteger("sdp.standin.sms.credits", 100));

    public static SmsStandIn start(int port) throws IOException {
        SmsStandIn standIn = new SmsStandIn();
        standIn.listen(port);
        return standIn;
    }

    /** The folder the texts are kept in. */
    public static Path folder() {
        return Paths.get(System.getProperty("sdp.standin.sms.dir", "standin-sms"));
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST a JSON message");
            }
            JSONObject sms = new JSONObject(read(exchange.getRequestBody()));
            JSONArray results = new JSONArray();
            int sent = 0;
            for (String to : sms.optString("to", "").split("[,;]")) {
                if (!to.trim().isEmpty()) {
                    boolean ok = to.trim().replaceAll("[\\s-]", "").matches("\\+?\\d{6,15}") && credits.getAndUpdate(c -> c > 0 ? c - 1 : c) > 0;
                    sent += ok ? 1 : 0;
                    results.put(new JSONObject().put("to", to.trim()).put("status", ok ? "sent" : "failed"));
                }
            }
            String id = System.currentTimeMillis() + "-" + COUNT.incrementAndGet();
            Files.createDirectories(folder());
            Files.writeString(folder().resolve(id + ".json"), sms.put("results", results).toString(), StandardCharsets.UTF_8);
            status = sent > 0 ? 200 : 400;
            answer = new JSONObject().put("id", id).put("data", results).put("credits", credits.get()).put("description", sent + " of " + results.length() + " sent");
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject().put("description", String.valueOf(e.getMessage()));
        }
        send(exchange, status, answer);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.standin.sms.port", "8093"));
        System.out.println("SMS stand-in on port " + start(port).getPort() + ", texts kept in " + folder().toAbsolutePath());
    }
}
