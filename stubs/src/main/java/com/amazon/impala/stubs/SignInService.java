// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: the sign-in services in front
// of its HTTP transport, on the same loopback port. It stands in for an OAuth 2.0 authorization server (a token
// endpoint for client credentials, authorization codes with PKCE and refresh tokens, and an authorize page that signs
// the user in at once) and for a SAML identity provider (a sign-in page that hands the driver's local listener a
// token), and does the server's check of bearer tokens, SAML tokens and the impala.auth cookie.
package com.amazon.impala.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sign-in services and the server's check of the credentials that HTTP requests carry. Settings:
 * {@code --sign-in none|bearer|saml --bearer-token t --client-id c --client-secret s --token-lifetime 3600
 * --refresh-tokens on|off}.
 */
final class SignInService {

    /** Path of the OAuth 2.0 token endpoint. */
    private static final String TOKEN_PATH = "/oauth2/token";

    /** Path of the OAuth 2.0 authorize page. */
    private static final String AUTHORIZE_PATH = "/oauth2/authorize";

    /** Path of the SAML sign-in page. */
    private static final String SAML_PATH = "/saml/sso";

    private static final String CLIENT_ID_HEADER = "X-Hive-Client-Identifier";
    private static final String TOKEN_PORT_HEADER = "X-Hive-Token-Response-Port";
    private static final String ERROR_HEADER = "X-ThriftServer-Error-Message";
    private static final String COOKIE = "impala.auth";

    private final SecureRandom m_random = new SecureRandom();
    private String m_mode = "none";
    private String m_bearerToken;
    private String m_clientId;
    private String m_clientSecret;
    private long m_tokenLifetimeSeconds = 3600;
    private boolean m_issueRefreshTokens = true;
    private String m_scheme = "http";

    /** Access tokens the token endpoint issued, with the time (ms) they expire. */
    private final Map<String, Long> m_accessTokens = new ConcurrentHashMap<String, Long>();
    private final Set<String> m_refreshTokens = ConcurrentHashMap.newKeySet();
    /** Authorization codes not yet exchanged, with the request that got them. */
    private final Map<String, Map<String, String>> m_codes = new ConcurrentHashMap<String, Map<String, String>>();
    /** SAML tokens issued, with the client identifier they were issued for. */
    private final Map<String, String> m_samlTokens = new ConcurrentHashMap<String, String>();
    private final Set<String> m_cookies = ConcurrentHashMap.newKeySet();

    /**
     * Takes one setting.
     *
     * @return false when the name is not a setting of the sign-in services.
     */
    boolean setting(String name, String value) {
        switch (name) {
            case "--sign-in":
                if (!value.matches("none|bearer|saml")) {
                    throw new IllegalArgumentException("Not one of none|bearer|saml: " + value);
                }
                m_mode = value;
                return true;
            case "--bearer-token":
                m_bearerToken = value;
                m_mode = "bearer";
                return true;
            case "--client-id":
                m_clientId = value;
                return true;
            case "--client-secret":
                m_clientSecret = value;
                return true;
            case "--token-lifetime":
                m_tokenLifetimeSeconds = Long.parseLong(value);
                return true;
            case "--refresh-tokens":
                if (!value.matches("on|off")) {
                    throw new IllegalArgumentException("Not one of on|off: " + value);
                }
                m_issueRefreshTokens = "on".equals(value);
                return true;
            default:
                return false;
        }
    }

    /** The sign-in mode: none, bearer or saml. */
    String mode() {
        return m_mode;
    }

    /** Adds the token endpoint, the authorize page and the SAML sign-in page to the server. */
    void register(HttpServer server) {
        m_scheme = (server instanceof HttpsServer) ? "https" : "http";
        server.createContext(TOKEN_PATH, this::serveToken);
        server.createContext(AUTHORIZE_PATH, this::serveAuthorize);
        server.createContext(SAML_PATH, this::serveSamlSignIn);
    }

    /**
     * Checks the credentials of a request to the HiveServer2 endpoint. When they don't do, answers the request
     * (401, or for SAML without a token a redirect to the sign-in page); the caller closes the exchange.
     *
     * @return true when the request may be served.
     */
    boolean admit(HttpExchange exchange) throws IOException {
        if ("none".equals(m_mode)) {
            return true;
        }
        String token = bearer(exchange.getRequestHeaders().getFirst("Authorization"));
        if ("bearer".equals(m_mode)) {
            Long expires = (null == token) ? null : m_accessTokens.get(token);
            if ((null != token && token.equals(m_bearerToken))
                || (null != expires && expires > System.currentTimeMillis())) {
                return true;
            }
            refuse(exchange, 401, (null == expires) ? "Invalid or missing bearer token" : "The token has expired");
            return false;
        }
        if (hasCookie(exchange)) {
            return true;
        }
        String client = exchange.getRequestHeaders().getFirst(CLIENT_ID_HEADER);
        if (null != token && null != client && client.equals(m_samlTokens.get(token))) {
            String cookie = newToken();
            m_cookies.add(cookie);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/; HttpOnly");
            return true;
        }
        if (null != token) {
            refuse(exchange, 401, "Invalid SAML token");
            return false;
        }
        String port = exchange.getRequestHeaders().getFirst(TOKEN_PORT_HEADER);
        client = newToken();
        exchange.getResponseHeaders().set(CLIENT_ID_HEADER, client);
        exchange.getResponseHeaders().set("Location", base(exchange) + SAML_PATH + "?client=" + client
            + "&port=" + encode(null == port ? "" : port));
        exchange.sendResponseHeaders(302, -1);
        return false;
    }

    /** The token endpoint: client credentials, authorization code with PKCE, refresh token. */
    private void serveToken(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                refuse(exchange, 405, "POST only");
                return;
            }
            Map<String, String> form = parse(readBody(exchange.getRequestBody()));
            clientFromBasicHeader(exchange, form);
            String grant = String.valueOf(form.get("grant_type"));
            boolean refresh;
            if ("client_credentials".equals(grant)) {
                if (null == m_clientId || !m_clientId.equals(form.get("client_id"))
                    || !String.valueOf(m_clientSecret).equals(form.get("client_secret"))) {
                    tokenError(exchange, "invalid_client", "Unknown client or wrong secret");
                    return;
                }
                refresh = false;
            } else if ("authorization_code".equals(grant)) {
                String error = checkCode(form);
                if (null != error) {
                    tokenError(exchange, "invalid_grant", error);
                    return;
                }
                refresh = m_issueRefreshTokens;
            } else if ("refresh_token".equals(grant)) {
                if (!m_refreshTokens.remove(String.valueOf(form.get("refresh_token"))) || !clientMatches(form)) {
                    tokenError(exchange, "invalid_grant", "Refresh token is invalid");
                    return;
                }
                refresh = true;
            } else {
                tokenError(exchange, "unsupported_grant_type", "Unsupported grant type " + grant);
                return;
            }
            String access = newToken();
            m_accessTokens.put(access, System.currentTimeMillis() + 1000 * m_tokenLifetimeSeconds);
            StringBuilder json = new StringBuilder("{\"access_token\":\"").append(access)
                .append("\",\"token_type\":\"Bearer\",\"expires_in\":").append(m_tokenLifetimeSeconds);
            if (refresh) {
                String refreshToken = newToken();
                m_refreshTokens.add(refreshToken);
                json.append(",\"refresh_token\":\"").append(refreshToken).append('"');
            }
            send(exchange, 200, "application/json", json.append('}').toString());
        } finally {
            exchange.close();
        }
    }

    /** The authorize page: signs the user in at once and sends the browser back with a code. */
    private void serveAuthorize(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (!"code".equals(query.get("response_type")) || null == redirect || !clientMatches(query)
                || (null != query.get("code_challenge") && !"S256".equals(query.get("code_challenge_method")))) {
                send(exchange, 400, "text/plain", "Invalid authorization request");
                return;
            }
            String code = newToken();
            m_codes.put(code, query);
            String state = query.get("state");
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "code=" + code + ((null == state) ? "" : "&state=" + encode(state)));
            exchange.sendResponseHeaders(302, -1);
        } finally {
            exchange.close();
        }
    }

    /** The SAML sign-in page: signs the user in at once and sends the browser to the driver's listener. */
    private void serveSamlSignIn(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String client = query.get("client");
            String port = query.get("port");
            if (null == client || null == port || !port.matches("\\d+")) {
                send(exchange, 400, "text/plain", "Invalid sign-in request");
                return;
            }
            String token = newToken();
            m_samlTokens.put(token, client);
            exchange.getResponseHeaders().set("Location", "http://localhost:" + port + "/?token=" + token
                + "&status=true");
            exchange.sendResponseHeaders(302, -1);
        } finally {
            exchange.close();
        }
    }

    // Null when the code, its client, redirect URI and PKCE verifier match the authorize request; else the error.
    private String checkCode(Map<String, String> form) {
        Map<String, String> request = m_codes.remove(String.valueOf(form.get("code")));
        if (null == request) {
            return "Unknown or used authorization code";
        }
        if (!String.valueOf(request.get("client_id")).equals(form.get("client_id"))
            || !request.get("redirect_uri").equals(form.get("redirect_uri"))) {
            return "The client or the redirect URI differs from the authorization request";
        }
        String challenge = request.get("code_challenge");
        String verifier = form.get("code_verifier");
        if (null != challenge && (null == verifier || !challenge.equals(s256(verifier)))) {
            return "The code verifier does not match the code challenge";
        }
        return null;
    }

    private boolean clientMatches(Map<String, String> form) {
        return null == m_clientId || m_clientId.equals(form.get("client_id"));
    }

    // A client that authenticates with HTTP Basic (RFC 6749 2.3.1) gives its ID and secret in the header.
    private static void clientFromBasicHeader(HttpExchange exchange, Map<String, String> form) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (null != header && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            form.put("client_id", pair.substring(0, Math.max(colon, 0)));
            form.put("client_secret", pair.substring(colon + 1));
        }
    }

    private boolean hasCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (2 == pair.length && COOKIE.equals(pair[0]) && m_cookies.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return m_scheme + "://" + ((null == host) ? "localhost:" + exchange.getLocalAddress().getPort() : host);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        m_random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearer(String header) {
        return (null != header && header.regionMatches(true, 0, "Bearer ", 0, 7)) ? header.substring(7).trim() : null;
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void refuse(HttpExchange exchange, int code, String message) throws IOException {
        exchange.getResponseHeaders().set(ERROR_HEADER, message);
        send(exchange, code, "text/plain", message);
    }

    private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
        send(exchange, 400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\""
            + description + "\"}");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; -1 != (n = in.read(buf)); ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (null != form) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
