package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.reports.utils.AuditLogExportRenderer;
import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Exports query results as csv, html or pdf files and zips them, with the traditional zip
 * encryption when a password is given. Whether exports are protected is the global setting
 * FILE_PROTECTION of "Reports"; each user's password is in "ReportPassword" (USERID, PASSWORD).
 */
public class ReportUtil {

    private static ReportUtil instance;

    public static synchronized ReportUtil getInstance() {
        if (instance == null) {
            instance = new ReportUtil();
        }
        return instance;
    }

    public String isFileProtectionRequired() throws Exception {
        return String.valueOf(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FILE_PROTECTION", "Reports", "false")));
    }

    public String getPasswordForUserId(Long userId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("ReportPassword", new Criteria(Column.getColumn("ReportPassword", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("ReportPassword");
        if (row == null) {
            throw new IllegalStateException("No report password for user " + userId);
        }
        return row.getString("PASSWORD");
    }

    /** The result of the SQL as a file of the type (csv, html or pdf): a header row and one line per row. */
    public ByteArrayOutputStream export(String sql, String fileType, String title, AuditLogExportRenderer renderer, boolean withHeader, boolean closeConnection) throws Exception {
        List<String> columns = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(renderer.render(columns.get(i - 1), rs.getObject(i)));
                }
                rows.add(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (fileType.toLowerCase()) {
            case "csv":
                StringBuilder csv = new StringBuilder();
                if (withHeader) {
                    csv.append(csvLine(columns));
                }
                for (List<String> row : rows) {
                    csv.append(csvLine(row));
                }
                out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "html":
                StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title></head><body><table border=\"1\">");
                if (withHeader) {
                    html.append(htmlLine(columns, "th"));
                }
                for (List<String> row : rows) {
                    html.append(htmlLine(row, "td"));
                }
                out.write(html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "pdf":
                Document document = new Document();
                PdfWriter.getInstance(document, out);
                document.open();
                PdfPTable table = new PdfPTable(Math.max(1, columns.size()));
                if (withHeader) {
                    columns.forEach(c -> table.addCell(new Phrase(c)));
                }
                rows.forEach(row -> row.forEach(v -> table.addCell(new Phrase(v))));
                document.add(table);
                document.close();
                break;
            default:
                throw new IllegalArgumentException("Unknown export type: " + fileType);
        }
        return out;
    }

    private static String csvLine(List<String> values) {
        StringBuilder line = new StringBuilder();
        for (String v : values) {
            line.append(line.length() == 0 ? "" : ",").append('"').append(v.replace("\"", "\"\"")).append('"');
        }
        return line.append("\r\n").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String htmlLine(List<String> values, String cell) {
        StringBuilder line = new StringBuilder("<tr>");
        values.forEach(v -> line.append('<').append(cell).append('>').append(escape(v)).append("</").append(cell).append('>'));
        return line.append("</tr>").toString();
    }

    public ByteArrayOutputStream zipMultipleReports(ArrayList<String> titles, ArrayList<ByteArrayOutputStream> reports, String password, String fileType) throws IOException {
        return zipMultipleReports(titles, reports, password, fileType, password == null);
    }

    /** The reports in one zip, each as title.fileType, encrypted with the password when one is given. */
    public ByteArrayOutputStream zipMultipleReports(ArrayList<String> titles, ArrayList<ByteArrayOutputStream> reports, String password, String fileType, boolean unprotected) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        boolean encrypt = password != null && !unprotected;
        for (int i = 0; i < reports.size(); i++) {
            byte[] name = (titles.get(i) + "." + fileType).getBytes(StandardCharsets.UTF_8);
            byte[] data = reports.get(i).toByteArray();
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            long crc = crc32.getValue();
            byte[] stored = encrypt ? ZipCrypto.encrypt(password, data, crc) : data;
            int offset = zip.size();
            int flags = encrypt ? 0x0801 : 0x0800;
            writeInt(zip, 0x04034b50);
            writeHeader(zip, flags, crc, stored.length, data.length, name.length);
            zip.write(name);
            zip.write(stored);
            writeInt(central, 0x02014b50);
            writeShort(central, 20);
            writeHeader(central, flags, crc, stored.length, data.length, name.length);
            writeShort(central, 0);
            writeShort(central, 0);
            writeShort(central, 0);
            writeInt(central, 0);
            writeInt(central, offset);
            central.write(name);
        }
        int centralOffset = zip.size();
        central.writeTo(zip);
        writeInt(zip, 0x06054b50);
        writeShort(zip, 0);
        writeShort(zip, 0);
        writeShort(zip, reports.size());
        writeShort(zip, reports.size());
        writeInt(zip, central.size());
        writeInt(zip, centralOffset);
        writeShort(zip, 0);
        return zip;
    }

    /** Version, flags, method (stored), time and date of 1 Jan 1980, CRC, sizes, name length, extra length. */
    private static void writeHeader(ByteArrayOutputStream out, int flags, long crc, int storedSize, int size, int nameLength) {
        writeShort(out, 20);
        writeShort(out, flags);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0x21);
        writeInt(out, (int) crc);
        writeInt(out, storedSize);
        writeInt(out, size);
        writeShort(out, nameLength);
        writeShort(out, 0);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xffff);
        writeShort(out, (v >>> 16) & 0xffff);
    }

    /** The traditional PKWARE zip encryption. */
    private static final class ZipCrypto {
        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                CRC_TABLE[n] = c;
            }
        }

        private int k0 = 0x12345678;
        private int k1 = 0x23456789;
        private int k2 = 0x34567890;

        private static int crc(int crc, int b) {
            return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }

        private void update(int b) {
            k0 = crc(k0, b);
            k1 = (k1 + (k0 & 0xff)) * 134775813 + 1;
            k2 = crc(k2, k1 >>> 24);
        }

        private int encryptByte(int b) {
            int temp = (k2 | 2) & 0xffff;
            int c = (b ^ ((temp * (temp ^ 1)) >>> 8)) & 0xff;
            update(b);
            return c;
        }

        static byte[] encrypt(String password, byte[] data, long crc) {
            ZipCrypto z = new ZipCrypto();
            for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
                z.update(b & 0xff);
            }
            byte[] header = new byte[12];
            new SecureRandom().nextBytes(header);
            header[11] = (byte) (crc >>> 24);
            byte[] out = new byte[12 + data.length];
            for (int i = 0; i < 12; i++) {
                out[i] = (byte) z.encryptByte(header[i] & 0xff);
            }
            for (int i = 0; i < data.length; i++) {
                out[12 + i] = (byte) z.encryptByte(data[i] & 0xff);
            }
            return out;
        }
    }
}
