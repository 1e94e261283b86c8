/*
 * Stand-in for the warehouse API, which cannot be reached from here. It is not the real service:
 * it parses the XML posted to /cwapi/inventorySubmit and /cwapi/ordersSubmit and answers with a
 * short XML summary of what it read. No storage, no authentication.
 *
 * Start it from the project's root: java stubs/WarehouseApiStub.java [port]   (default 8443)
 * It serves HTTPS on localhost with the self-signed certificate in stubs/warehouse-stub.p12.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WarehouseApiStub {

    static final String KEYSTORE = "stubs/warehouse-stub.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cwapi/inventorySubmit", ex -> handle(ex, "inventoryFile", WarehouseApiStub::inventory));
        server.createContext("/cwapi/ordersSubmit", ex -> handle(ex, "orderFile", WarehouseApiStub::orders));
        server.start();
        System.out.println("WarehouseApiStub listening on https://localhost:" + port);
    }

    interface Summary {
        String of(Document doc);
    }

    static void handle(HttpExchange ex, String field, Summary summary) throws IOException {
        int status = 400;
        String body;
        String xml = formValue(ex, field);
        if (xml == null) {
            body = "missing form value " + field;
        } else {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml)));
                body = summary.of(doc);
                status = 200;
            } catch (Exception e) {
                body = field + " is not well-formed XML: " + e.getMessage();
            }
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (status == 200 ? "application/xml" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The URL-decoded value of one field of an application/x-www-form-urlencoded body, or null. */
    static String formValue(HttpExchange ex, String field) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset charset = type != null && type.contains("charset=")
                ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        for (String pair : buf.toString(StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), charset).equals(field)) {
                return URLDecoder.decode(pair.substring(eq + 1), charset);
            }
        }
        return null;
    }

    static String inventory(Document doc) {
        Element root = doc.getDocumentElement();
        NodeList records = doc.getElementsByTagName("InventoryRecord");
        StringBuilder out = new StringBuilder("<InventorySubmitResponse>")
                .append(tag("UserId", text(root, "UserId")))
                .append(tag("CompanyNumber", text(root, "CompanyNumber")))
                .append(tag("RecordCount", String.valueOf(records.getLength())));
        for (int i = 0; i < records.getLength(); i++) {
            out.append(tag("ItemNumber", text((Element) records.item(i), "ItemNumber")));
        }
        return out.append("</InventorySubmitResponse>").toString();
    }

    static String orders(Document doc) {
        Element root = doc.getDocumentElement();
        NodeList orders = doc.getElementsByTagName("Order");
        StringBuilder out = new StringBuilder("<OrderSubmitResponse>")
                .append(tag("UserId", text(root, "UserId")))
                .append(tag("OrderCount", String.valueOf(orders.getLength())));
        for (int i = 0; i < orders.getLength(); i++) {
            Element order = (Element) orders.item(i);
            out.append("<Order>")
                    .append(tag("OrderNumber", text(order, "OrderNumber")))
                    .append(tag("ItemCount", String.valueOf(order.getElementsByTagName("Item").getLength())))
                    .append("</Order>");
        }
        return out.append("</OrderSubmitResponse>").toString();
    }

    /** The text of the first element named tag below e, or "" when there is none. */
    static String text(Element e, String tag) {
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
