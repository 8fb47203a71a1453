package app.file;

/**
 * Told which file types (extensions) the user picked to scan for.
 */
public interface DirectoryPickListener {

    void onTypesSelected(String[] types);
}
