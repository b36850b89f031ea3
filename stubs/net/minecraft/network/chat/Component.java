// Stand-in for the game (Minecraft): a text, literal or translated from the mod's language file.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Translatable text is looked up in assets/pw_groundworks_bulldozer/lang/en_us.json on the class path. */
public final class Component {
    private static Map<String, String> language;
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!translatable) return text;
        String pattern = language().get(text);
        if (pattern == null) return text;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        // String.format fills the pattern, so it accepts every Java format specifier, while the
        // game's translations take only %s and indexed %n$s.
        return String.format(Locale.ROOT, pattern, values);
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            // Only this one English file is read, once; if it is absent, every key shows as
            // itself. The game loads the selected language from all resources instead.
            try (InputStream in = Component.class.getResourceAsStream("/assets/pw_groundworks_bulldozer/lang/en_us.json")) {
                language = in == null ? Map.of() : parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return language;
    }

    /** Reads a flat JSON object of string keys to string values. */
    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            int start = json.indexOf('"', pos[0]);
            if (start < 0) return map;
            pos[0] = start;
            String key = readString(json, pos);
            pos[0] = json.indexOf('"', json.indexOf(':', pos[0]));
            map.put(key, readString(json, pos));
        }
    }

    private static String readString(String json, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(e);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }
}
