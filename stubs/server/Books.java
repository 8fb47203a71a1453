package server;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;


/**
 * The server stand-in's books for a new user: {@code Get.BookClassfyV721} answers the picker's
 * categories (the picker's numbers, "1,2") with the {@link Catalog} books in them, each with the
 * address of its file; {@code Bookshelf.DownloadBook} sends a catalogue book's whole file.
 * {@code Chap.Fee} answers for a whole book (no cp) or one chapter (cp from 1) in the fee form
 * ({Data: {Charging: {FeeType, OrderUrl, NextCacheMaxNum}, DownloadInfo: {FileId, FileName,
 * DownloadUrl}}}): FeeType -1 (free: download DownloadUrl; NextCacheMaxNum free chapters follow)
 * or 1 (priced: OrderUrl, {@code Chap.FeePreview}, is the chapter's order page, which takes no
 * payment); {@code Chap.Download} sends a free chapter's text and refuses a priced one.
 * An online book's header ({@code Header.Download&bid=}) and chapters are in the reading core
 * stand-in's online-book form (see the top of {@code com.torbedor.iReader.JNI.core}): the header is
 * "#online-book ID", the chapter count and the titles; a chapter is "#chapter N" (from 0) and its text.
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
        server.onCa("Chap.Fee", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            String cp = request.param("cp");
            int chapter = cp == null ? 0 : Integer.parseInt(cp);
            if (book == null || chapter > book.chapters().size()) {
                return false;
            }
            // the whole book (no cp) or chapter cp (from 1): a free one downloads, a priced one has its order page
            String query = "&bid=" + book.id + (cp == null ? "" : "&cp=" + chapter);
            boolean priced = cp != null && book.priced(chapter);
            int next = 0;
            while (cp != null && chapter + next < book.chapters().size() && !book.priced(chapter + next + 1)) {
                next++;
            }
            request.json(Accounts.json("Data", Accounts.json(
                    "Charging", Accounts.json("FeeType", priced ? 1 : -1, "NextCacheMaxNum", next,
                            "OrderUrl", request.base() + "/zybook3/app/app.php?ca=Chap.FeePreview" + query),
                    "DownloadInfo", Accounts.json("FileId", book.id, "FileName", book.fileName(),
                            "DownloadUrl", request.base() + "/zybook3/app/app.php?ca="
                                    + (cp == null ? "Bookshelf.DownloadBook" : "Chap.Download") + query))));
            return true;
        });
        server.onCa("Chap.Download", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            int chapter = Integer.parseInt(request.param("cp"));
            if (book == null || chapter < 1 || chapter > book.chapters().size() || book.priced(chapter)) {
                return false;
            }
            request.send(200, "text/plain; charset=utf-8", ("#chapter " + (chapter - 1) + "\n"
                    + book.chapters().get(chapter - 1)).getBytes(StandardCharsets.UTF_8));
            return true;
        });
        // a priced chapter's order page; billing is not rebuilt, so nothing here takes a payment
        server.onCa("Chap.FeePreview", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            int chapter = Integer.parseInt(request.param("cp"));
            if (book == null || !book.priced(chapter)) {
                return false;
            }
            String title = book.chapters().get(chapter - 1).split("\n", 2)[0].trim();
            request.send(200, "text/html; charset=utf-8", ("<html><body><h3>" + book.name + " " + title + "</h3><p>"
                    + book.price + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            return true;
        });
        server.onCa("Header.Download", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            if (book == null) {
                return false;
            }
            StringBuilder header = new StringBuilder("#online-book " + book.id + "\n" + book.chapters().size() + "\n");
            for (String chapter : book.chapters()) {
                header.append(chapter.split("\n", 2)[0].trim()).append('\n');
            }
            request.send(200, "text/plain; charset=utf-8", header.toString().getBytes(StandardCharsets.UTF_8));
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
