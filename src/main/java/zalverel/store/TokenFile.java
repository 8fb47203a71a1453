package zalverel.store;

import app.core.DbFiles;

/**
 * The login token file under the name the account uses; read and written by {@link DbFiles}
 * (exists, read, writeFile, delete by version).
 */
public class TokenFile extends DbFiles {
}
