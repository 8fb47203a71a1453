package server;

import org.json.JSONArray;


/**
 * The server stand-in's books for a new user: {@code Get.BookClassfyV721} answers the picker's
 * categories (the picker's numbers, "1,2") with the {@link Catalog} books in them, each with the
 * address of its file; {@code Bookshelf.DownloadBook} sends a catalogue book's whole file.
 */
final class Books {

    private Books() {
    }

    static void register(AppServer server) {
        server.onCa("Get.BookClassfyV721", request -> {
            String categories = request.param("categories");
            JSONArray books = new JSONArray();
            for (String category : categories == null ? new String[0] : categories.split(",")) {
                for (Catalog.Book book : Catalog.inCategory(Integer.parseInt(category.trim()))) {
                    books.put(Accounts.json("category_name", book.categoryName, "bk_id", book.id, "bk_type", 0,
                            "bk_url", request.base() + "/zybook3/app/app.php?ca=Bookshelf.DownloadBook&bid=" + book.id,
                            "file_name", book.fileName()));
                }
            }
            request.envelope(0, "", Accounts.json("categories", categories, "books", books));
            return true;
        });
        server.onCa("Bookshelf.DownloadBook", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            if (book == null) {
                return false;
            }
            request.send(200, "text/plain; charset=utf-8", book.bytes());
            return true;
        });
    }
}
