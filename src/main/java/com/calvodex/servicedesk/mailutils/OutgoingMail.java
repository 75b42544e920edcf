/*
 * Sends one mail over a raw socket by speaking SMTP step by step: greeting, HELO, MAIL FROM, one
 * RCPT TO per address, DATA with headers and body, then QUIT. Each step goes through command,
 * which writes a CRLF-terminated line and calls expect, which reads the server's reply and throws
 * IOException unless it starts with the expected code. Subject and body are base64-encoded UTF-8,
 * so non-ASCII text passes over the ASCII connection. The Message-ID is made before connecting and
 * returned only once the whole dialogue has succeeded.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A mail to send: send() hands it to the SMTP server of the settings sdp.mail.host / sdp.mail.port
 * (default localhost:2525) in a plain SMTP dialogue, from sdp.mail.from, and gives its Message-ID.
 */
public class OutgoingMail {

    private final String toAddress;
    private final String title;
    private final String description;
    private final String contentType;

    /**
     * Null title or description become empty strings; toAddress and contentType are taken as the
     * builder holds them.
     */
    OutgoingMail(OutgoingMailBuilder builder) {
        this.toAddress = builder.toAddress;
        this.title = builder.title == null ? "" : builder.title;
        this.description = builder.description == null ? "" : builder.description;
        this.contentType = builder.contentType;
    }

    public String send() throws IOException {
        String host = System.getProperty("sdp.mail.host", "localhost");
        int port = Integer.parseInt(System.getProperty("sdp.mail.port", "2525"));
        String from = System.getProperty("sdp.mail.from", "servicedesk@localhost");
        // The domain is what follows the first @ of from; with no @ indexOf gives -1 and the whole
        // value is used, e.g. "desk" gives <uuid@desk>.
        String messageId = "<" + UUID.randomUUID() + "@" + from.substring(from.indexOf('@') + 1) + ">";
        try (Socket socket = new Socket(host, port)) {
            // A server that stays silent for 30 seconds makes the next read throw instead of
            // blocking.
            socket.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            expect(in, 220);
            command(out, in, "HELO localhost", 250);
            command(out, in, "MAIL FROM:<" + from + ">", 250);
            // Addresses may be split by commas or semicolons, and blank pieces, as in "a@x;;b@y",
            // are skipped; the To header still carries the text unchanged.
            for (String to : toAddress.split("[,;]")) {
                if (!to.trim().isEmpty()) {
                    command(out, in, "RCPT TO:<" + to.trim() + ">", 250);
                }
            }
            command(out, in, "DATA", 354);
            StringBuilder data = new StringBuilder();
            data.append("From: ").append(from).append("\r\n");
            data.append("To: ").append(toAddress).append("\r\n");
            data.append("Subject: =?UTF-8?B?").append(Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8))).append("?=\r\n");
            data.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
            data.append("Message-ID: ").append(messageId).append("\r\n");
            data.append("MIME-Version: 1.0\r\n");
            data.append("Content-Type: ").append(contentType).append("; charset=UTF-8\r\n");
            data.append("Content-Transfer-Encoding: base64\r\n\r\n");
            // The MIME encoder breaks the base64 into 76-character lines; the closing "." then
            // stands on its own line once command appends CRLF, which ends the DATA part.
            data.append(Base64.getMimeEncoder().encodeToString(description.getBytes(StandardCharsets.UTF_8))).append("\r\n.");
            command(out, in, data.toString(), 250);
            command(out, in, "QUIT", 221);
        }
        return messageId;
    }

    private static void command(Writer out, BufferedReader in, String line, int expected) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        expect(in, expected);
    }

    private static void expect(BufferedReader in, int expected) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("SMTP server closed the connection");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        // The code is matched as a prefix: expecting 250, "250 OK" passes while "550 ..." throws
        // with the reply text.
        if (!line.startsWith(String.valueOf(expected))) {
            throw new IOException("SMTP server answered: " + line);
        }
    }
}
