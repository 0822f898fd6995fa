/*
 * Builds and posts GWT RPC requests (wire format version 7) with String arguments and parses the
 * "//OK" or "//EX" answer. call() collects every distinct string into a table, writes the table
 * and then the payload as 1-based indexes, and posts the body with GWT's content type and module
 * headers. Answer turns the reply into a flat token list in the order the server wrote it, with
 * the string table kept apart, and its read methods walk that list with one cursor, so values must
 * be read in the same order the server serialized them.
 */
package com.soltevo.kamino.register;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client's part of a GWT RPC call, as the compiled client module makes it: a request in GWT's
 * RPC wire format (version 7) posted to the service, naming the serialization policy by its strong
 * name, and a reader for the answer ("//OK[...]" or "//EX[...]"). String arguments only, which is
 * all RegistrationService takes.
 */
public class GwtRpcClient {
    /**
     * Type signature written for each argument; every argument is sent as this type.
     */
    private static final String STRING_TYPE = "java.lang.String/2004016611";

    /**
     * First string of each request; it is also sent in the X-GWT-Module-Base header.
     */
    private final String moduleBaseUrl;
    private final String serviceUrl;
    /**
     * Names the serialization policy file the server should use.
     */
    private final String policyStrongName;
    private final String serviceInterface;

    public GwtRpcClient(String moduleBaseUrl, String servicePath, String policyStrongName,
        String serviceInterface) {
        this.moduleBaseUrl = moduleBaseUrl;
        this.serviceUrl = moduleBaseUrl + servicePath;
        this.policyStrongName = policyStrongName;
        this.serviceInterface = serviceInterface;
    }

    /** Calls method(args...), all arguments of type String; returns the reader of the answer. */
    public Answer call(String method, String... args) throws IOException {
        // The table lists each string once in first-use order. For call("getIPAddresses") the body
        // is "7|0|4|base|policy|iface|getIPAddresses|1|2|3|4|0|".
        List<String> strings = new ArrayList<String>();
        StringBuilder payload = new StringBuilder();
        payload.append(index(strings, moduleBaseUrl)).append('|');
        payload.append(index(strings, policyStrongName)).append('|');
        payload.append(index(strings, serviceInterface)).append('|');
        payload.append(index(strings, method)).append('|');
        // Argument count, then each argument's type index, then each argument's value.
        payload.append(args.length).append('|');
        for (int i = 0; i < args.length; i++) {
            payload.append(index(strings, STRING_TYPE)).append('|');
        }
        for (String arg : args) {
            // 0 stands for a null argument; indexes start at 1.
            payload.append(arg == null ? 0 : index(strings, arg)).append('|');
        }
        StringBuilder body = new StringBuilder("7|0|").append(strings.size()).append('|');
        for (String s : strings) {
            // Backslash is doubled and '|' becomes "\!", so no string can break the '|'
            // delimiters.
            body.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
        }
        body.append(payload);

        HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        c.setRequestProperty("X-GWT-Module-Base", moduleBaseUrl);
        c.setRequestProperty("X-GWT-Permutation", "example-client");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Below 400 the body comes from the input stream, otherwise from the error stream, so a
        // thrown server exception still reaches the answer parser.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        in.close();
        String text = buf.toString(StandardCharsets.UTF_8);
        // Only a GWT answer is parsed; any other body, such as an HTTP error page, becomes an
        // IOException that carries the status code.
        if (!text.startsWith("//OK[") && !text.startsWith("//EX[")) {
            throw new IOException("HTTP " + status + ": " + text);
        }
        return new Answer(text);
    }

    /**
     * Answers the 1-based position of s, appending it the first time; repeated strings share one
     * index.
     */
    private static int index(List<String> strings, String s) {
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i + 1;
    }

    /** An answer: tokens are read in the order the server wrote them. */
    public static class Answer {
        public final boolean ok;
        /**
         * Holds the payload tokens (Doubles) once the constructor ends; while parsing it also
         * holds the string table and the trailing flags and version.
         */
        private final List<Object> tokens = new ArrayList<Object>();
        private final List<String> strings = new ArrayList<String>();
        /**
         * Cursor into tokens, moved forward by readInt().
         */
        private int pos;

        Answer(String text) {
            ok = text.startsWith("//OK");
            // [t_n, ..., t_1, ["s1", "s2", ...], flags, version]
            String s = text.substring(5, text.lastIndexOf(']'));
            // Numbers become Double tokens; the bracketed group becomes the string table, and the
            // table list itself is added as a token to mark its place.
            int i = 0;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch == '[') {
                    i++;
                    while (s.charAt(i) != ']') {
                        if (s.charAt(i) == '"') {
                            StringBuilder sb = new StringBuilder();
                            i = readQuoted(s, i, sb);
                            strings.add(sb.toString());
                        } else {
                            i++;
                        }
                    }
                    tokens.add(strings);
                    i++;
                } else if (ch == '-' || Character.isDigit(ch)) {
                    int start = i;
                    while (i < s.length() && "-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                        i++;
                    }
                    tokens.add(Double.valueOf(s.substring(start, i)));
                } else {
                    i++;
                }
            }
            // Tokens before the table are the payload, written last value first, so they are
            // reversed; the flags and version after the table are dropped.
            int table = tokens.indexOf(strings);
            List<Object> payload = new ArrayList<Object>(tokens.subList(0, table));
            Collections.reverse(payload);
            tokens.clear();
            tokens.addAll(payload);
        }

        private static int readQuoted(String s, int i, StringBuilder sb) {
            i++;
            while (s.charAt(i) != '"') {
                char ch = s.charAt(i++);
                if (ch == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else if (e == 'x') {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
                        i += 2;
                    } else if (e == '0') {
                        sb.append('\0');
                    } else {
                        sb.append(e);
                    }
                } else {
                    sb.append(ch);
                }
            }
            return i + 1;
        }

        public int readInt() {
            return ((Double) tokens.get(pos++)).intValue();
        }

        public boolean readBoolean() {
            return readInt() != 0;
        }

        public String readString() {
            int i = readInt();
            // 0 means null; any other value is a 1-based index into the string table.
            return i == 0 ? null : strings.get(i - 1);
        }

        /** Reads the start of an object: its type name without the signature, or null. */
        public String readType() {
            String sig = readString();
            // The signature must contain '/'; only the part before it is kept.
            return sig == null ? null : sig.substring(0, sig.indexOf('/'));
        }

        public boolean atEnd() {
            return pos >= tokens.size();
        }
    }
}
