package app.util2;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fills HTML templates: each "$$name$$" is replaced by the value of name. Names without a value
 * stay as they are.
 */
public class TemplateRenderer {

    public static final String MARK = "$$";

    /** The names between pairs of the mark in template, in order of first use. */
    public static Set<String> parsePlaceholders(String template, String mark) {
        Set<String> names = new LinkedHashSet<String>();
        if (template == null) {
            return names;
        }
        int from = 0;
        while (true) {
            int start = template.indexOf(mark, from);
            if (start < 0) {
                break;
            }
            int end = template.indexOf(mark, start + mark.length());
            if (end < 0) {
                break;
            }
            names.add(template.substring(start + mark.length(), end));
            from = end + mark.length();
        }
        return names;
    }

    /** template with the names of the set replaced by their values. */
    public static String renderSegment(String template, Map<String, String> values, Set<String> names) {
        if (template == null || values == null) {
            return template;
        }
        String out = template;
        for (String name : names) {
            String value = values.get(name);
            if (value != null) {
                out = out.replace(MARK + name + MARK, value);
            }
        }
        return out;
    }

    public static String render(String template, Map<String, String> values) {
        return renderSegment(template, values, parsePlaceholders(template, MARK));
    }

    public static String renderTemplate(String template, Map<String, String> values) {
        return render(template, values);
    }
}
