// Stand-in for the app's SOAP web service (ws_mobile.asmx), which can't be reached here: a small SOAP 1.1 server
// on 127.0.0.1 that computes P_SP_LoginUser, P_SP_THList_R and P_SP_THListSub_R from the data file beside it.
package wsmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads pipe-separated lines from the ws_mobile.txt resource, skipping blank and "#" lines, and
 * files them as users, devices or, for any other first field, readings; it then serves SOAP on a
 * loopback port chosen by the system, whose address url() gives until stop(). Each request's first
 * element in the SOAP Body must lie in the tempuri namespace and match the SOAPAction header; its
 * child elements become parameters for answer(). The map that answer() returns is written as child
 * elements of a method Result inside a method Response. A null map, from an unknown method, a
 * mismatched header or a parse failure, gives a SOAP Fault with status 500. List results join rows
 * with "&" and fields with "#".
 */
public class WsMobileService {
    private static final String NS = "http://tempuri.org/";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> devices = new ArrayList<>();
    private final List<String[]> readings = new ArrayList<>();
    private final HttpServer server;

    /** Starts the service on a free port of 127.0.0.1. */
    public static WsMobileService start() throws IOException {
        return new WsMobileService();
    }

    private WsMobileService() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WsMobileService.class.getResourceAsStream("ws_mobile.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                (f[0].equals("user") ? users : f[0].equals("device") ? devices : readings).add(f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service/ws_mobile.asmx", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/ws_mobile.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = null;
        Map<String, String> params = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Node call = body.getFirstChild();
            while (!(call instanceof Element)) call = call.getNextSibling();
            method = NS.equals(call.getNamespaceURI()) ? call.getLocalName() : null;
            for (Node p = call.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p instanceof Element) params.put(p.getLocalName(), p.getTextContent());
            }
        } catch (Exception e) {
            method = null;
        }
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        Map<String, String> result = method == null || !action.equals(NS + method) ? null : answer(method, params);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENV).append("\"><soap:Body>");
        if (result == null) {
            xml.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>")
                    .append(escape("Server did not recognize the request: " + method + " / " + action))
                    .append("</faultstring></soap:Fault>");
        } else {
            xml.append('<').append(method).append("Response xmlns=\"").append(NS).append("\"><")
                    .append(method).append("Result>");
            for (Map.Entry<String, String> e : result.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                        .append("</").append(e.getKey()).append('>');
            }
            xml.append("</").append(method).append("Result></").append(method).append("Response>");
        }
        byte[] bytes = xml.append("</soap:Body></soap:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(result == null ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> answer(String method, Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>();
        String centre = p.getOrDefault("CenterCd", "");
        List<String> rows = new ArrayList<>();
        switch (method) {
            case "P_SP_LoginUser":
                for (String[] u : users) {
                    if (u[1].equals(p.get("UserID")) && u[2].equals(p.get("AccessPW"))) {
                        r.put("SUCCESS", "1");
                        r.put("CenterCd", u[3]);
                        r.put("UserID", u[1]);
                        r.put("Authority", u[4]);
                        r.put("UserNm", u[5]);
                        r.put("UserImage", u[6]);
                        return r;
                    }
                }
                r.put("SUCCESS", "0");
                r.put("MSG", "아이디 또는 비밀번호가 일치하지 않습니다.");
                return r;
            case "P_SP_THList_R":
                for (String[] d : devices) {
                    if (!d[1].equals(centre)) continue;
                    String[] latest = null;
                    for (String[] rd : readings) {
                        if (rd[1].equals(d[2]) && (latest == null || rd[2].compareTo(latest[2]) > 0)) latest = rd;
                    }
                    rows.add(latest == null ? d[3] + "#" + d[2] : row(d, latest));
                }
                break;
            case "P_SP_THListSub_R":
                String mac = p.getOrDefault("divicemac", "");
                List<String[]> chosen = new ArrayList<>();
                for (String[] rd : readings) {
                    if ((mac.isEmpty() || mac.equals(rd[1])) && device(rd[1])[1].equals(centre)) chosen.add(rd);
                }
                chosen.sort((a, b) -> b[2].compareTo(a[2]));
                for (String[] rd : chosen) rows.add(row(device(rd[1]), rd));
                break;
            default:
                return null;
        }
        r.put("SUCCESS", "1");
        r.put("listData", String.join("&", rows));
        return r;
    }

    private String[] device(String mac) {
        for (String[] d : devices) {
            if (d[2].equals(mac)) return d;
        }
        throw new IllegalStateException("no device " + mac);
    }

    // name#mac#temp#hum#time#tempFlag#humFlag, a flag "2" where the value lies outside the device's range
    private static String row(String[] d, String[] rd) {
        return String.join("#", d[3], d[2], rd[3], rd[4], rd[2],
                flag(rd[3], d[4], d[5]), flag(rd[4], d[6], d[7]));
    }

    private static String flag(String value, String min, String max) {
        double v = Double.parseDouble(value);
        return v < Double.parseDouble(min) || v > Double.parseDouble(max) ? "2" : "1";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
