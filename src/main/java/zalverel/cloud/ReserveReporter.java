/*
 * Restore task for a single book: builds a NotesJson for the user, with fixed digests in its
 * version list, and passes it to requestRestore.
 */
package zalverel.cloud;

import app.cloud.model.NotesJson;
import app.util2.StringUtils;

import java.util.LinkedHashMap;

public class ReserveReporter extends BookRestoreTask {
	public String bookKey;
	
	public ReserveReporter(String bookKey,
	        String uniqueId, String syncKey, String token) {
		super(uniqueId, syncKey, token);
		this.bookKey = bookKey;
	}

	@Override
	public void sendRequest() {
		// A blank book key sends nothing.
		if (StringUtils.isBlank(bookKey)) {
			return;
		}
		// A fresh map replaces booksById before each request, so entries from an earlier run are
		// not kept.
		booksById = new LinkedHashMap<>();
		
		try {
			NotesJson bookJson = new NotesJson();
			bookJson.userName = uniqueId;
			bookJson.rights = syncKey;
			NotesJson.VersionList list = new NotesJson.VersionList();
			list.bookId = bookKey;
			list.notesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			list.scaleNotesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			list.bookmarksMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			bookJson.versionList = list;			
			requestRestore(bookJson.getJSONObject().toString());
		} catch (Exception e) {
		}
	}
}
