package com.belvemex.aCoDriver.signserver;

import com.belvemex.aCoDriver.data.transport.OperationResult;
import com.belvemex.aCoDriver.data.transport.WrappedMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the sign server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1 only) that answers the app's JSON requests. Each request carries the protocol version
 * (header Protocol-Version) and the account (basic authorization); an unknown version or an account
 * it was not started with is refused. POST /login checks them; POST /report takes a
 * ReportPositionMessage and stores it as a new sign, or confirms the stored sign it names or that
 * lies within 50 m with the same type, and answers with a score; GET /signs/BOXID answers with the
 * stored signs of that box, as a JSON list in a WrappedMessage. The signs are kept in the file it
 * is given, so they outlast a run.
 * <p>
 * java -cp ... com.belvemex.aCoDriver.signserver.SignServer PORT SIGNSFILE USER:PASSWORD...
 */
public class SignServer implements HttpHandler {
    public static final int PROTOCOL_VERSION = 1;
    private static final int SAME_SIGN_DISTANCE = 50;
    private static final int NEW_SIGN_SCORE = 10;
    private static final int CONFIRMED_SIGN_SCORE = 1;
    /** SignStatus.DATABASE: a known sign passed without being seen, which confirms nothing. */
    private static final int DATABASE = 2;

    /** A stored sign, named as in ReportPositionMessage, and how often it was confirmed. */
    static class Sign {
        String signId;
        int typeId;
        int signReportStatus;
        float latitude;
        float longitude;
        float bearing;
        float accuracy;
        String boxId;
        int confirmations;
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File signsFile;
    private final Set<String> accounts;
    private final List<Sign> signs = new ArrayList<>();

    /**
     * Starts serving on the port (0: a free one) with the signs of the file and the accounts
     * (user:password) it logs in.
     */
    public SignServer(int port, File signsFile, String... accounts) throws IOException {
        this.signsFile = signsFile;
        this.accounts = new HashSet<>(Arrays.asList(accounts));
        if (signsFile.exists()) {
            signs.addAll(Arrays.asList(gson.fromJson(new String(Files.readAllBytes(signsFile.toPath()), StandardCharsets.UTF_8), Sign[].class)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        OperationResult answer = answer(exchange);
        answer.ProtocolVersion = PROTOCOL_VERSION;
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private OperationResult answer(HttpExchange exchange) throws IOException {
        String version = exchange.getRequestHeaders().getFirst("Protocol-Version");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        if (!String.valueOf(PROTOCOL_VERSION).equals(version)) {
            return result(false, "Unknown protocol version " + version);
        }
        if (authorization == null || !authorization.startsWith("Basic ")
                || !accounts.contains(new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8))) {
            return result(false, "Unknown user or wrong password");
        }
        if (path.equals("/login")) {
            return result(true, "Logged in");
        }
        if (path.equals("/report")) {
            return report(gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Sign.class));
        }
        if (path.startsWith("/signs/")) {
            List<Sign> found = new ArrayList<>();
            for (Sign sign : signs) {
                if (sign.boxId.equals(path.substring(7))) {
                    found.add(sign);
                }
            }
            WrappedMessage answer = new WrappedMessage(gson.toJson(found), found.size());
            answer.Success = true;
            return answer;
        }
        return result(false, "Unknown request " + path);
    }

    private OperationResult report(Sign report) throws IOException {
        OperationResult answer = result(true, String.format(Locale.US, "Sign server: report of type %d (status %d) at %f %f", report.typeId, report.signReportStatus, report.latitude, report.longitude));
        if (report.signReportStatus != DATABASE) {
            Sign known = null;
            for (Sign sign : signs) {
                if (sign.signId.equals(report.signId) || sign.typeId == report.typeId && distance(sign, report) < SAME_SIGN_DISTANCE) {
                    known = sign;
                }
            }
            if (known != null) {
                known.confirmations++;
                answer.Score = CONFIRMED_SIGN_SCORE;
                answer.Message += " confirms sign " + known.signId;
            } else {
                report.signId = UUID.randomUUID().toString();
                signs.add(report);
                answer.Score = NEW_SIGN_SCORE;
                answer.Message += " is the new sign " + report.signId;
            }
            Files.write(signsFile.toPath(), gson.toJson(signs).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(answer.Message + ", score " + answer.Score);
        return answer;
    }

    private static OperationResult result(boolean success, String message) {
        OperationResult result = new OperationResult();
        result.Success = success;
        result.Message = message;
        return result;
    }

    /** Metres, on a plane through the first sign. */
    private static double distance(Sign a, Sign b) {
        double north = (a.latitude - b.latitude) * 111320.0;
        double east = (a.longitude - b.longitude) * 111320.0 * Math.cos(Math.toRadians(a.latitude));
        return Math.sqrt(north * north + east * east);
    }

    public static void main(String[] args) throws IOException {
        SignServer server = new SignServer(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Sign server stand-in on http://localhost:" + server.getPort() + " with the signs of " + args[1]);
    }
}
