// Stand-in for Minecraft's TranslatableContents, which is not served here: a key and its arguments, resolved
// through the en_us.json language files found on the classpath.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> english;
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        String format = english().get(key);
        if (format == null) {
            format = fallback != null ? fallback : key;
        }
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        while (m.find()) {
            String text = m.group(2).equals("%") ? "%" : arg(m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++);
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    private String arg(int i) {
        // An index outside the arguments gives an empty string here; Minecraft treats such a
        // format as broken and shows the whole format text without substitution.
        if (i < 0 || i >= args.length) {
            return "";
        }
        return args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
    }

    private static synchronized Map<String, String> english() {
        if (english == null) {
            english = new HashMap<>();
            var assets = new ClasspathResourceManager("assets");
            for (var id : assets.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).keySet()) {
                for (var resource : assets.getResourceStack(id)) {
                    try (var reader = resource.openAsReader()) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(e -> english.put(e.getKey(), e.getValue().getAsString()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return english;
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'}";
    }
}
