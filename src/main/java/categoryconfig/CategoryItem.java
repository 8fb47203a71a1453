package categoryconfig;

import java.util.List;

/**
 * A reading channel the user can prefer (comics, novels, ...), with the tags inside it. The id is
 * also the channel's bit in the preference mask.
 */
public class CategoryItem {

    public final int id;
    public final String name;
    public final List<CategoryTag> tags;
    /** The channel's code at the book store. */
    public final int code;
    public boolean selected;

    public CategoryItem(int id, String name, List<CategoryTag> tags, int code) {
        this.id = id;
        this.name = name;
        this.tags = tags;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    /** The channel's type, its id. */
    public int getType() {
        return id;
    }

    /** The channel's bit in the preference mask, its id. */
    public int getValue() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CategoryTag> getTags() {
        return tags;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** A tag inside a channel (e.g. a genre). */
    public static class CategoryTag {
        public final int id;
        public final String name;
        public boolean selected;

        public CategoryTag(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
