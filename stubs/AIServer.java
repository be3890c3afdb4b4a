// Stand-in for the AI server, which can't be had here: a small working replacement that answers
// the commands the module sends, from its own state in memory. The language model and the card
// renderer are not rebuilt: a reply is the best-matching passage of the knowledge base documents
// in use, else the message given back, and a card is its text with {{command.field}} filled from
// the command's first row and {{name}} from the parameters.
// Run with the JDK alone: java stubs/AIServer.java PORT [TEMPLATES_FOLDER]
// It listens on 127.0.0.1 only; a command is a POST of its JSON parameters to /COMMAND.

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses each request body with the nested Json reader into maps of strings, BigDecimals, Booleans
 * and lists, then dispatches it through handle while holding the class lock, so every request
 * shares the static maps of agents, groups, runs and settings one at a time. A single counter,
 * next, numbers agents, threads and runs alike, so ids such as agent-1, thread-2 and run-3 never
 * repeat while the process runs, and everything is lost when it exits. Any exception, from a
 * missing parameter to malformed JSON, is turned into a success false answer carrying its message,
 * and that answer still goes out with HTTP status 200.
 */
@SuppressWarnings("unchecked")
public class AIServer {
    static class Agent {
        String name;
        Map<String, List<String>> threads = new LinkedHashMap<>();
        List<Map<String, Object>> annotations = new ArrayList<>();
        Agent(String name) { this.name = name; }
    }

    static Path templates;
    static int next = 0;
    static Map<String, Object> session = new LinkedHashMap<>();
    static Map<String, Agent> agents = new HashMap<>();
    static Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    static Object groupsInUse = null;
    static List<String> chat = new ArrayList<>();
    static Map<String, Object> telegram = new HashMap<>();
    static Map<String, Object> sqlSettings = new HashMap<>();
    static Map<String, Map<String, Object>> runs = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        templates = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String command = ex.getRequestURI().getPath().substring(1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            synchronized (AIServer.class) {
                try {
                    answer = handle(command, (Map<String, Object>) new Json(body).value());
                } catch (Exception e) {
                    answer = "{\"success\":false,\"error\":" + json(String.valueOf(e.getMessage())) + "}";
                }
            }
            System.out.println(command + " " + body + " -> " + answer);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("AI server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static String handle(String command, Map<String, Object> p) throws Exception {
        switch (command) {
            case "start":
                session = p;
                return ok("");
            case "createAgent": {
                String id = "agent-" + (++next);
                agents.put(id, new Agent(str(p, "name")));
                return ok(",\"id\":" + json(id));
            }
            case "deleteAgent":
                agent(p, "id");
                agents.remove(p.get("id"));
                return ok("");
            case "createThread": {
                String id = "thread-" + (++next);
                agent(p, "agentId").threads.put(id, new ArrayList<>());
                return ok(",\"thread\":{\"id\":" + json(id) + ",\"title\":" + json(p.get("title")) + "}");
            }
            case "sendMessage": {
                List<String> thread = agent(p, "agentId").threads.get(p.get("threadId"));
                if (thread == null)
                    throw new IllegalArgumentException("Unknown thread: " + p.get("threadId"));
                String reply = reply(str(p, "message"));
                thread.add(str(p, "message"));
                thread.add(reply);
                return ok(",\"response\":" + json(reply));
            }
            case "set_annotation":
                agent(p, "agentId").annotations.add(p);
                return ok("");
            case "kb_add_group":
                groups.putIfAbsent(str(p, "name"), new LinkedHashMap<>());
                return ok("");
            case "kb_delete_group":
                group(str(p, "name"));
                groups.remove(str(p, "name"));
                return ok("");
            case "kb_add_document":
                group(str(p, "groupName")).put(str(p, "documentName"), fetch(str(p, "content")));
                return ok("");
            case "kb_delete_document":
                if (group(str(p, "groupName")).remove(str(p, "documentName")) == null)
                    throw new IllegalArgumentException("Unknown document: " + p.get("documentName"));
                return ok("");
            case "kb_set_groups":
                groupsInUse = p.get("groups");
                return ok("");
            case "kb_search": {
                String name = str(p, "groupName");
                Map<String, String> docs = new LinkedHashMap<>();
                for (String[] hit : rank("*".equals(name) ? groups.values() : List.of(group(name)), str(p, "query")))
                    if (docs.size() < ((Number) p.get("numResults")).intValue())
                        docs.putIfAbsent(hit[0], hit[0] + ": " + hit[1]);
                return ok(",\"results\":" + json(String.join("\n\n", docs.values())));
            }
            case "chat_post_message":
                chat.add(str(p, "message"));
                return ok(",\"response\":" + json(reply(str(p, "message"))));
            case "chat_configure_telegram_bot":
                if (p.get("botToken") == null)
                    throw new IllegalArgumentException("botToken is required");
                telegram = p;
                return ok("");
            case "sql_set_allowed_databases":
            case "sql_set_max_query_rows":
            case "sql_set_masking_enabled":
                sqlSettings.putAll(p);
                return ok("");
            case "card_get_template": {
                String name = str(p, "sqlTemplate");
                Map<String, Object> t = (Map<String, Object>) new Json(read(name + ".json", "SQL template")).value();
                Object card = p.get("cardTemplate") != null ? p.get("cardTemplate") : t.get("cardTemplate");
                return ok(",\"templateId\":" + json(name) + ",\"cardTemplate\":" + json(card)
                        + ",\"commands\":" + json(t.get("commands")));
            }
            case "card_render_with_data": {
                Map<String, Object> run = new LinkedHashMap<>();
                run.put("templateId", p.get("templateId"));
                run.put("results", p.get("results"));
                run.put("parameters", p.get("parameters"));
                String card = render(str(p, "cardTemplate"), run, null);
                String id = "run-" + (++next);
                runs.put(id, run);
                return ok(",\"runId\":" + json(id) + ",\"card\":" + json(card));
            }
            case "card_render_from_run":
                return ok(",\"runId\":" + json(p.get("runId")) + ",\"card\":"
                        + json(render(str(p, "cardTemplate"), run(p), (Map<String, Object>) p.get("parameters"))));
            case "card_export_csv": {
                Map<String, Object> results = (Map<String, Object>) run(p).get("results");
                Object name = p.get("commandName") != null ? p.get("commandName") : results.keySet().iterator().next();
                Map<String, Object> result = (Map<String, Object>) results.get(name);
                if (result == null)
                    throw new IllegalArgumentException("Unknown command: " + name);
                List<String> fields = new ArrayList<>();
                for (Object f : (List<Object>) result.get("fields"))
                    fields.add(String.valueOf(((Map<String, Object>) f).get("name")));
                StringBuilder csv = new StringBuilder(csvLine(fields));
                for (Object row : (List<Object>) result.get("data"))
                    csv.append(csvLine(((Map<String, Object>) row).values()));
                return ok(",\"csv\":" + json(csv.toString()));
            }
            case "card_export_run":
                return ok(",\"run\":" + json(run(p)));
            case "card_import_run": {
                Map<String, Object> exported = (Map<String, Object>) p.get("json");
                String id = "run-" + (++next);
                runs.put(id, (Map<String, Object>) exported.getOrDefault("run", exported));
                return ok(",\"runId\":" + json(id));
            }
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    static String ok(String members) {
        return "{\"success\":true" + members + "}";
    }

    static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (!(v instanceof String) || ((String) v).isEmpty())
            throw new IllegalArgumentException(key + " is required");
        return (String) v;
    }

    static Agent agent(Map<String, Object> p, String key) {
        Agent a = agents.get(p.get(key));
        if (a == null)
            throw new IllegalArgumentException("Unknown agent: " + p.get(key));
        return a;
    }

    static Map<String, String> group(String name) {
        Map<String, String> g = groups.get(name);
        if (g == null)
            throw new IllegalArgumentException("Unknown group: " + name);
        return g;
    }

    static Map<String, Object> run(Map<String, Object> p) {
        Map<String, Object> run = runs.get(p.get("runId"));
        if (run == null)
            throw new IllegalArgumentException("Unknown run: " + p.get("runId"));
        return run;
    }

    static String fetch(String url) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200)
            throw new IllegalArgumentException("Cannot fetch " + url + ": HTTP " + r.statusCode());
        return r.body();
    }

    /** The best-matching passage of the documents in the groups in use, else the message itself. */
    static String reply(String message) {
        Collection<Map<String, String>> inUse = new ArrayList<>();
        if ("*".equals(groupsInUse))
            inUse = groups.values();
        else if (groupsInUse instanceof List)
            for (Object name : (List<Object>) groupsInUse)
                if (groups.containsKey(name))
                    inUse.add(groups.get(name));
        List<String[]> hits = rank(inUse, message);
        return hits.isEmpty() ? message : hits.get(0)[1];
    }

    /** The paragraphs of the groups' documents that hold any query word, as {document, paragraph}, most words first. */
    static List<String[]> rank(Collection<Map<String, String>> gs, String query) {
        Set<String> words = words(query);
        List<String[]> hits = new ArrayList<>();
        for (Map<String, String> g : gs)
            for (Map.Entry<String, String> doc : g.entrySet())
                for (String para : doc.getValue().split("\\n\\s*\\n")) {
                    Set<String> held = words(para);
                    held.retainAll(words);
                    if (!held.isEmpty())
                        hits.add(new String[] { doc.getKey(), para.trim(), String.valueOf(held.size()) });
                }
        hits.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        return hits;
    }

    static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() > 2)
                words.add(w);
        return words;
    }

    static String read(String file, String what) throws Exception {
        Path f = templates == null ? null : templates.resolve(file);
        if (f == null || !Files.isRegularFile(f))
            throw new IllegalArgumentException("Unknown " + what + ": " + file);
        return Files.readString(f);
    }

    /** The card's text with {{command.field}} from that command's first row and {{name}} from the parameters. */
    static String render(String cardTemplate, Map<String, Object> run, Map<String, Object> parameters) throws Exception {
        Map<String, Object> pars = new HashMap<>();
        if (run.get("parameters") != null)
            pars.putAll((Map<String, Object>) run.get("parameters"));
        if (parameters != null)
            pars.putAll(parameters);
        Map<String, Object> results = (Map<String, Object>) run.get("results");
        Matcher m = Pattern.compile("\\{\\{([^}.]+)(?:\\.([^}]+))?}}").matcher(read(cardTemplate + ".card", "card template"));
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = pars.get(m.group(1));
            if (m.group(2) != null) {
                Map<String, Object> result = (Map<String, Object>) results.get(m.group(1));
                List<Object> data = result == null ? List.of() : (List<Object>) result.get("data");
                value = data.isEmpty() ? null : ((Map<String, Object>) data.get(0)).get(m.group(2));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return m.appendTail(out).toString();
    }

    static String csvLine(Collection<?> values) {
        StringJoiner line = new StringJoiner(",", "", "\n");
        for (Object v : values) {
            String s = v == null ? "" : String.valueOf(v);
            line.add(s.matches(".*[,\"\\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
        }
        return line.toString();
    }

    static String json(Object o) {
        if (o == null)
            return "null";
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray())
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return sb.append("\"").toString();
        }
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                j.add(json(e.getKey()) + ":" + json(e.getValue()));
        } else if (o instanceof List) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : (List<?>) o)
                j.add(json(v));
        } else {
            return o.toString();
        }
        return j.toString();
    }

    /** A JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers BigDecimals. */
    static class Json {
        String s;
        int i = 0;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        ws();
                        if (object) {
                            String key = string();
                            ws();
                            i++; // the colon
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        ws();
                    } while (s.charAt(i++) == ',');
                }
                return object ? map : list;
            }
            if (c == '"')
                return string();
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0)
                i++;
            String t = s.substring(start, i);
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : new BigDecimal(t);
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        int k = "nrtbf".indexOf(c);
                        c = k >= 0 ? "\n\r\t\b\f".charAt(k) : c;
                    }
                }
                sb.append(c);
            }
            i++;
            return sb.toString();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
    }
}
