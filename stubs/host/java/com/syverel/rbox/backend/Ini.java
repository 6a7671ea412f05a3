// Stand-in helper for the RBox server (see BackendServer): reads and writes the INI text that the
// server keeps in its data folder and sends to the players. Not part of the app.
package com.syverel.rbox.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Ordered INI document: "[SECTION]" lines, "Key=Value" lines, ";" or "#" comment lines. */
final class Ini {
    private final LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();

    static Ini parse(String text) {
        Ini ini = new Ini();
        LinkedHashMap<String, String> current = null;
        for (String raw : text.split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                current = ini.sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) continue;
            current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return ini;
    }

    /** The file parsed, or an empty document when it does not exist. */
    static Ini load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new Ini();
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    String get(String section, String key, String def) {
        Map<String, String> s = section(section);
        if (s == null) return def;
        String v = s.get(key);
        if (v != null) return v;
        // keys are matched case-insensitively as a user would expect from an INI file
        for (Map.Entry<String, String> e : s.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        return def;
    }

    int getInt(String section, String key, int def) {
        String v = get(section, key, null);
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    Map<String, String> section(String name) {
        LinkedHashMap<String, String> s = sections.get(name);
        if (s != null) return s;
        for (Map.Entry<String, LinkedHashMap<String, String>> e : sections.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    boolean hasSection(String name) {
        return section(name) != null;
    }

    Iterable<String> sectionNames() {
        return sections.keySet();
    }

    void put(String section, String key, String value) {
        sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
    }

    String toText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet()) {
            sb.append('[').append(s.getKey()).append("]\r\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
        }
        return sb.toString();
    }
}
