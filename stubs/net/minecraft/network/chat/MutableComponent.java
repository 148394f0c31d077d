// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: editable text; getString() renders literal text or the en_us translation (args formatted), then siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/**
 * Editable chat text that renders either its literal string or a translation, followed by the text
 * of its siblings. A translation is formatted from its pattern with %s, positional %n$s and %%
 * codes. Any other code makes the pattern come back unformatted.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;      // non-null for literal text
    private final String key;          // non-null for translatable text
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    static MutableComponent literal(String text) { return new MutableComponent(Objects.requireNonNull(text), null, new Object[0]); }
    static MutableComponent translatable(String key, Object[] args) { return new MutableComponent(null, Objects.requireNonNull(key), args == null ? new Object[0] : args); }

    public String getKey() { return key; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; } // append

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public MutableComponent m_6881_() { MutableComponent c = new MutableComponent(literal, key, args); c.style = style; c.siblings.addAll(siblings); return c; }

    /** Own text without siblings. */
    public String contentString() {
        if (literal != null) return literal;
        String pattern = Language.m_128107_().m_6834_(key);
        if (pattern.equals(key) && args.length == 0) return key;
        return format(pattern);
    }

    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0, last = 0;
        try {
            while (m.find()) {
                sb.append(pattern, last, m.start());
                last = m.end();
                String conv = m.group(2);
                if ("%".equals(conv)) { sb.append('%'); continue; }
                if (!"s".equals(conv)) throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
                int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An argument index outside the array adds nothing here. Minecraft's own formatter
                // treats a missing argument as a format error.
                if (idx >= 0 && idx < args.length) sb.append(argString(args[idx]));
            }
            sb.append(pattern.substring(last));
            return sb.toString();
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private static String argString(Object arg) { return arg instanceof Component c ? c.getString() : String.valueOf(arg); }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && Objects.equals(literal, c.literal) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() {
        return (literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
                + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + (style.equals(Style.f_131099_) ? "" : ", style=" + style);
    }
}
