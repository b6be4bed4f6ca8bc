/*
 * Stand-in for the registration server that the token programs register against, and for the
 * registration authority of manual registration: neither can be had here. It speaks the protocol
 * as the programs speak it, on the JDK's own HTTP server bound to 127.0.0.1:
 *   .../page0.asp  GMT                                  -> RegMode
 *   .../page1.asp  NumericID, or UserName and Password  -> SessionNum, InitCode
 *   .../page2.asp  RegNb, SessionNum                    -> ActivNb
 *   .../page3.asp  OTP, SessionNum, NumericID or UserName -> no error: registered
 *   /authority/initcode                                 -> a fresh init code
 *   /authority/activation  InitCode, RegCode             -> ActivNb
 * Errors are LEVEL=n&error=code:text. Its settings are its arguments (see main).
 */
package stubs.registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegistrationServer {

    private static final Pattern PAGE = Pattern.compile(".*/page([0-3])\\.asp$");
    private static final long CLOCK_SLACK_SECONDS = 300;
    private static final int OTP_SLACK_SECONDS = 5;
    private static final int OTP_LENGTH = 8;

    /** User name to password; a numeric code maps to null. */
    private final Map<String, String> users;
    private final int registrationMode;
    private final RegistrationCodes codes;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Set<String> registered = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public RegistrationServer(byte[] systemKey, Map<String, String> users, int registrationMode) {
        this.codes = new RegistrationCodes(systemKey);
        this.users = new HashMap<String, String>(users);
        this.registrationMode = registrationMode;
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                synchronized (RegistrationServer.this) {
                    answer = answer(exchange.getRequestURI().getPath(), parameters(exchange));
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String path, Map<String, String> parameters) {
        if (path.endsWith("/authority/initcode")) {
            return codes.newInitCode();
        }
        if (path.endsWith("/authority/activation")) {
            return activation(parameters.get("InitCode"), parameters.get("RegCode"));
        }
        Matcher page = PAGE.matcher(path);
        if (!page.matches()) {
            return error(4, "Unknown page");
        }
        switch (page.group(1).charAt(0)) {
            case '0':
                return registrationMode(parameters.get("GMT"));
            case '1':
                return credentials(parameters);
            case '2':
                return createSecrets(sessions.get(parameters.get("SessionNum")), parameters.get("RegNb"));
            default:
                return confirm(sessions.get(parameters.get("SessionNum")), parameters);
        }
    }

    private String registrationMode(String gmt) {
        if (gmt == null || !gmt.matches("[0-9]+")) {
            return error(4, "Missing time");
        }
        if (Math.abs(Long.parseLong(gmt) - now()) > CLOCK_SLACK_SECONDS) {
            return error(3, "Wrong date and time");
        }
        return "RegMode=" + registrationMode;
    }

    private String credentials(Map<String, String> parameters) {
        String user = user(parameters);
        boolean known = parameters.containsKey("NumericID")
                ? users.containsKey(user) && users.get(user) == null
                : user != null && users.get(user) != null && users.get(user).equals(parameters.get("Password"));
        if (!known) {
            return error(1, "Unknown user or wrong password");
        }
        if (registered.contains(user)) {
            return error(3, "User already registered");
        }
        Session session = new Session(user, codes.newInitCode());
        String number = String.valueOf(100000000 + random.nextInt(900000000));
        sessions.put(number, session);
        return "SessionNum=" + number + "&InitCode=" + session.initCode;
    }

    private String createSecrets(Session session, String registrationCode) {
        if (session == null || registrationCode == null) {
            return error(4, "Unknown session");
        }
        RegistrationCodes.Parts parts = codes.decode(session.initCode, registrationCode);
        if (parts == null) {
            return error(2, "Invalid registration code");
        }
        session.secret = parts.secret(now());
        return "ActivNb=" + parts.activationNumber();
    }

    private String confirm(Session session, Map<String, String> parameters) {
        if (session == null || session.secret == null) {
            return error(4, "Unknown session");
        }
        if (!session.user.equals(user(parameters))) {
            return error(1, "Unknown user");
        }
        String otp = parameters.get("OTP");
        if (otp == null || !RegistrationCodes.otpMatches(session.secret, otp, OTP_LENGTH, now(), OTP_SLACK_SECONDS)) {
            return error(2, "Wrong one-time password");
        }
        registered.add(session.user);
        sessions.values().remove(session);
        return "Registered=1";
    }

    private String activation(String initCode, String registrationCode) {
        if (initCode == null || !initCode.matches("[0-9]{18}") || registrationCode == null) {
            return error(4, "InitCode and RegCode are needed");
        }
        RegistrationCodes.Parts parts = codes.decode(initCode, registrationCode.replace("-", ""));
        return parts == null ? error(2, "Invalid registration code") : "ActivNb=" + parts.activationNumber();
    }

    private static String user(Map<String, String> parameters) {
        return parameters.containsKey("NumericID") ? parameters.get("NumericID") : parameters.get("UserName");
    }

    private static String error(int level, String text) {
        return "LEVEL=" + level + "&error=" + level + ":" + text;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        addParameters(exchange.getRequestURI().getRawQuery(), parameters);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int count; (count = in.read(chunk)) != -1; ) {
            body.write(chunk, 0, count);
        }
        addParameters(body.toString("UTF-8"), parameters);
        return parameters;
    }

    private static void addParameters(String encoded, Map<String, String> parameters) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Users file: one numeric code, or one name:password, a line; # starts a comment. */
    public static Map<String, String> readUsers(Path file) throws IOException {
        Map<String, String> users = new HashMap<String, String>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int colon = line.indexOf(':');
            users.put(colon < 0 ? line : line.substring(0, colon), colon < 0 ? null : line.substring(colon + 1));
        }
        return users;
    }

    private static final class Session {
        private final String user;
        private final String initCode;
        private String secret;

        private Session(String user, String initCode) {
            this.user = user;
            this.initCode = initCode;
        }
    }

    /**
     * The system key of the program whose module is named: the module builds its library, and
     * the key is read from that library, so no key is written anywhere else.
     */
    public static byte[] systemKeyOf(String moduleClass) {
        try {
            Class<?> module = Class.forName(moduleClass);
            Constructor<?> constructor = module.getConstructors()[0];
            Method build = module.getDeclaredMethod("bindCWTOTPRL");
            build.setAccessible(true);
            Object library = build.invoke(constructor.newInstance(new Object[] {null}));
            Field key = library.getClass().getDeclaredField("syskey");
            key.setAccessible(true);
            return (byte[]) key.get(library);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no system key in " + moduleClass, e);
        }
    }

    /**
     * Settings: --module CLASS, the module of the program served (token.cidway.CidwayTokenModule
     * or token.core.TokenModule), whose system key the server uses; --port N (8080); --users FILE
     * (stubs/registration-server/users.txt); --reg-mode N (2).
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("--module", "token.cidway.CidwayTokenModule");
        settings.put("--port", "8080");
        settings.put("--users", "stubs/registration-server/users.txt");
        settings.put("--reg-mode", "2");
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i], args[i + 1]);
        }
        RegistrationServer server = new RegistrationServer(systemKeyOf(settings.get("--module")),
                readUsers(Paths.get(settings.get("--users"))), Integer.parseInt(settings.get("--reg-mode")));
        int port = server.start(Integer.parseInt(settings.get("--port")));
        System.out.println("Registration server stand-in for " + settings.get("--module") + " on http://127.0.0.1:" + port);
    }
}
