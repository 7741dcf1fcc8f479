// Stand-in for the app's backend (not the real one): the wire formats it speaks. Requests come as
// url-encoded forms or multipart/form-data, answers go out as JSON written by hand.
package stubs.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {

    private static final Pattern DISPOSITION_PARAM = Pattern.compile(";\\s*(name|filename)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private Wire() {
    }

    /** An uploaded file: a multipart part that carries a filename. */
    record Part(String filename, byte[] bytes) {
    }

    /** The fields of one request: body first, then the query string. */
    static final class Form {
        private final Map<String, List<String>> fields = new LinkedHashMap<>();
        private final Map<String, Part> files = new LinkedHashMap<>();

        /** The first value of the field, "" when it is absent. */
        String get(String name) {
            List<String> values = fields.get(name);
            return values == null ? "" : values.get(0);
        }

        List<String> all(String name) {
            return fields.getOrDefault(name, List.of());
        }

        Part file(String name) {
            return files.get(name);
        }

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    static Form parse(String rawQuery, String contentType, byte[] body) {
        Form form = new Form();
        String type = contentType == null ? "" : contentType.toLowerCase();
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(form, body, boundary.group(1));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(form, new String(body, StandardCharsets.US_ASCII));
        }
        if (rawQuery != null) {
            parseUrlEncoded(form, rawQuery);
        }
        return form;
    }

    static void parseUrlEncoded(Form form, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Each part runs from the line after a "--boundary" delimiter to the CRLF before the next one;
     * its headers end at the first blank line. Text before the first delimiter (UploadService
     * starts its body with a CRLF) is ignored.
     */
    static void parseMultipart(Form form, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int afterDelimiter = at + delimiter.length;
            if (afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-') {
                return;
            }
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.US_ASCII), afterDelimiter);
            int headersEnd = headersStart < 0 ? -1 : indexOf(body, blankLine, headersStart);
            int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + blankLine.length);
            if (end < 0) {
                return;
            }
            String headers = new String(body, headersStart + 2, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + blankLine.length, end);
            addPart(form, headers, content);
            at = end + 2;
        }
    }

    private static void addPart(Form form, String headers, byte[] content) {
        String name = null;
        String filename = null;
        for (String header : headers.split("\r\n")) {
            if (!header.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            Matcher m = DISPOSITION_PARAM.matcher(header);
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase("name")) {
                    name = m.group(2);
                } else {
                    filename = m.group(2);
                }
            }
        }
        if (name == null) {
            return;
        }
        if (filename != null) {
            form.files.put(name, new Part(filename, content));
        } else {
            form.add(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** An ordered JSON object from name, value, name, value, ... */
    static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Strings, numbers, booleans, maps and lists as JSON. Everything outside printable ASCII is
     * written as a \\u escape, so the text reads the same in any charset (ApiClient reads
     * ISO-8859-1, UploadService the platform default).
     */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep);
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            String sep = "";
            for (Object item : (Iterable<?>) value) {
                out.append(sep);
                write(out, item);
                sep = ",";
            }
            out.append(']');
        } else {
            quote(out, value.toString());
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
