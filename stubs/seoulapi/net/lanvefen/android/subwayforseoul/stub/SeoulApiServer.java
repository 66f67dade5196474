/*
 * Stand-in for the Seoul Open API realtime subway server (swopenapi.seoul.go.kr), which these
 * machines can't reach. A small HTTP server on this machine that answers
 * GET .../xml/<service>/<from>/<to>/<name> for stationByLine and realtimePosition (name = line)
 * and realtimeStationArrival (name = station), computed from the lines, stations and trains in
 * seoul-subway.tsv. The app's URLs stay as they are: useAsHttpProxy() points the JVM's standard
 * HTTP proxy settings at this server, which then sees the absolute request URI.
 */
package net.lanvefen.android.subwayforseoul.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SeoulApiServer {

    private static class Line {
        String subwayId, name;
        String[] directions;
        List<String[]> stations = new ArrayList<>(); // {id, name}

        int indexOf(String stationId) {
            for (int i = 0; i < stations.size(); i++) {
                if (stations.get(i)[0].equals(stationId)) return i;
            }
            return -1;
        }

        /** Terminal index for a train running in direction updnLine ("0" toward the first station). */
        int terminal(String updnLine) {
            return "0".equals(updnLine) ? 0 : stations.size() - 1;
        }
    }

    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final List<String[]> trains = new ArrayList<>(); // {line, trainNo, stationId, updnLine, trainSttus, directAt, lstcarAt}
    private final HttpServer server;

    private SeoulApiServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                SeoulApiServer.class.getResourceAsStream("/seoul-subway.tsv"), StandardCharsets.UTF_8))) {
            String text;
            while ((text = reader.readLine()) != null) {
                String[] f = text.split("\t");
                if (f[0].equals("line")) {
                    Line line = new Line();
                    line.subwayId = f[1];
                    line.name = f[2];
                    line.directions = f[3].split("/");
                    for (String station : f[4].split(",")) {
                        line.stations.add(station.split(":"));
                    }
                    lines.put(line.name, line);
                } else if (f[0].equals("train")) {
                    trains.add(java.util.Arrays.copyOfRange(f, 1, 8));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SeoulApiServer start() throws IOException {
        return new SeoulApiServer();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends this JVM's plain HTTP requests through this server. */
    public SeoulApiServer useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = URI.create(exchange.getRequestURI().toString()).getPath().split("/");
        int xml = java.util.Arrays.asList(path).indexOf("xml");
        byte[] body = null;
        // Only the four segments after "xml" are read, so whatever comes before it, where the
        // Seoul Open API expects the caller's API key, is never checked here; the real service
        // refuses a request whose key it does not recognise, while this stub answers it like any
        // other.
        if (xml >= 0 && path.length == xml + 5) {
            body = answer(path[xml + 1], Integer.parseInt(path[xml + 2]), Integer.parseInt(path[xml + 3]), path[xml + 4]);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] answer(String service, int from, int to, String name) {
        String root;
        List<Map<String, String>> rows;
        switch (service) {
            case "stationByLine":
                root = "subwayLine";
                rows = stationByLine(name);
                break;
            case "realtimePosition":
                root = "realtimePosition";
                rows = realtimePosition(name);
                break;
            case "realtimeStationArrival":
                root = "realtimeStationArrival";
                rows = realtimeStationArrival(name);
                break;
            default:
                return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append(">");
        xml.append("<RESULT><status>200</status>");
        xml.append(rows.isEmpty() ? "<code>INFO-200</code><message>해당하는 데이터가 없습니다.</message>"
                : "<code>INFO-000</code><message>정상 처리되었습니다.</message>");
        xml.append("<total>").append(rows.size()).append("</total></RESULT>");
        for (int i = Math.max(from, 1); i <= Math.min(to, rows.size()); i++) {
            xml.append("<row><rowNum>").append(i).append("</rowNum><totalCount>").append(rows.size()).append("</totalCount>");
            for (Map.Entry<String, String> field : rows.get(i - 1).entrySet()) {
                xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                        .append("</").append(field.getKey()).append('>');
            }
            xml.append("</row>");
        }
        xml.append("</").append(root).append(">");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
    }

    private List<Map<String, String>> stationByLine(String lineName) {
        List<Map<String, String>> rows = new ArrayList<>();
        Line line = lines.get(lineName);
        if (line == null) return rows;
        for (int i = 0; i < line.stations.size(); i++) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("subwayId", line.subwayId);
            row.put("subwayNm", line.name);
            row.put("statnId", line.stations.get(i)[0]);
            row.put("statnNm", line.stations.get(i)[1]);
            row.put("statnSn", String.valueOf(i + 1));
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, String>> realtimePosition(String lineName) {
        List<Map<String, String>> rows = new ArrayList<>();
        Line line = lines.get(lineName);
        if (line == null) return rows;
        for (String[] train : trains) {
            if (!train[0].equals(lineName)) continue;
            String[] station = line.stations.get(line.indexOf(train[2]));
            String[] terminal = line.stations.get(line.terminal(train[3]));
            Map<String, String> row = new LinkedHashMap<>();
            row.put("subwayId", line.subwayId);
            row.put("subwayNm", line.name);
            row.put("statnId", station[0]);
            row.put("statnNm", station[1]);
            row.put("trainNo", train[1]);
            row.put("recptnDt", now());
            row.put("updnLine", train[3]);
            row.put("statnTid", terminal[0]);
            row.put("statnTnm", terminal[1]);
            row.put("trainSttus", train[4]);
            row.put("directAt", train[5]);
            row.put("lstcarAt", train[6]);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The trains that have not yet left the station, on every line that stops there, nearest
     * first.
     */
    private List<Map<String, String>> realtimeStationArrival(String stationName) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Integer> distances = new ArrayList<>();
        for (String[] train : trains) {
            Line line = lines.get(train[0]);
            int target = -1;
            for (int i = 0; i < line.stations.size(); i++) {
                if (line.stations.get(i)[1].equals(stationName)) target = i;
            }
            if (target < 0) continue;
            int at = line.indexOf(train[2]);
            boolean up = "0".equals(train[3]);
            int distance = up ? at - target : target - at;
            if (distance < 0 || (distance == 0 && "2".equals(train[4]))) continue;

            int terminal = line.terminal(train[3]);
            int next = target == terminal ? target : target + (up ? -1 : 1);
            String message;
            if (distance > 0) {
                message = "[" + distance + "]번째 전역 (" + line.stations.get(at)[1] + ")";
            } else {
                message = stationName + ("0".equals(train[4]) ? " 진입" : " 도착");
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("subwayId", line.subwayId);
            row.put("updnLine", line.directions[up ? 0 : 1]);
            row.put("trainLineNm", line.stations.get(terminal)[1] + "행 - " + line.stations.get(next)[1] + "방면");
            row.put("subwayHeading", up ? "오른쪽" : "왼쪽");
            row.put("statnId", line.stations.get(target)[0]);
            row.put("statnNm", stationName);
            row.put("btrainNo", train[1]);
            row.put("recptnDt", now());
            // Rows here carry only these fields, unlike the real realtimeStationArrival service,
            // whose rows also include others such as an arrival code (arvlCd) and the seconds left
            // until arrival (barvlDt); code that reads those fields finds none of them in this
            // stub's answers.
            row.put("arvlMsg2", message);
            int position = 0;
            while (position < distances.size() && distances.get(position) <= distance) position++;
            distances.add(position, distance);
            rows.add(position, row);
        }
        return rows;
    }
}
