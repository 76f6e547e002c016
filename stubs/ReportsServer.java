// Stand-in for the reports web server that the Ledger System's URLs name, which can't be reached
// here. Every answer is computed from the rows of stubs/reports.tsv, whatever the request's host;
// the program reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Start it from the project's root: java stubs/ReportsServer.java PORT (0 picks a free port).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportsServer {
    // Columns: date, customer id, customer, supplier id, supplier, then the report's own columns.
    static String header;
    static List<String[]> rows;

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/reports.tsv"));
        header = lines.get(0);
        rows = lines.stream().skip(1).map(line -> line.split("\t")).collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportsServer::handle);
        server.start();
        System.out.println("Reports server stand-in on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        try {
            body = switch (path) {
                case "/api/JavaApp/SelectCustomerListForJava.php" -> list(1, "Customer_id");
                case "/api/JavaApp/SelectSupplierList.php" -> list(3, "Supplier_id");
                case "/PhpSpreadsheet1/GetCurrentDayForJava.php" ->
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                case "/PhpSpreadsheet1/reporter_a_customer_new.php" -> report(query, query.get("supplier_id"));
                case "/PhpSpreadsheet1/reporter_a_customer.php", "/PhpSpreadsheet1/reporter_a_astan_customer.php",
                        "/PhpSpreadsheet1/reporter_a_customer_tejaratpardis.php",
                        "/PhpSpreadsheet1/reporter_a_customer_ardebil.php" -> report(query, null);
                default -> {
                    status = 404;
                    yield "not found: " + path;
                }
            };
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }
        if (path.contains("reporter_") && status == 200) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.ms-excel; charset=utf-8");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=report.xls");
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON array of the distinct ids in column idColumn with the names beside them. */
    static String list(int idColumn, String idKey) {
        Map<String, String> names = new LinkedHashMap<>();
        for (String[] row : rows) {
            names.put(row[idColumn], row[idColumn + 1]);
        }
        return names.entrySet().stream()
                .map(e -> "{\"" + idKey + "\":\"" + json(e.getKey()) + "\",\"name\":\"" + json(e.getValue()) + "\"}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** The header and the customer's rows on the asked date, from the given supplier unless it is null. */
    static String report(Map<String, String> query, String supplierId) {
        String date = LocalDate.of(Integer.parseInt(query.get("year").trim()), Integer.parseInt(query.get("month").trim()),
                Integer.parseInt(query.get("day").trim())).toString();
        StringBuilder sheet = new StringBuilder(header).append('\n');
        for (String[] row : rows) {
            if (row[0].equals(date) && row[1].equals(query.get("customer_id"))
                    && (supplierId == null || row[3].equals(supplierId))) {
                sheet.append(String.join("\t", row)).append('\n');
            }
        }
        return sheet.toString();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
