package app.cloud.model;

public class NoteEntry {

    /**
     * Row id of the source note, and the value sent as markTime.
     */
    public long id;
    public long time;

    /**
     * 类型  {@link IdeaActionListener#TYPE_IDEA}, {@link IdeaActionListener#TYPE_BOOKMARK},
     * {@link IdeaActionListener#TYPE_HIGHLIGHT}
     */
    public int type;
}
