package server;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * The server stand-in's books for a new user: {@code Get.BookClassfyV721} answers the picker's
 * categories (the picker's numbers, "1,2") with the {@link Catalog} books in them, each with the
 * address of its file; {@code Bookshelf.DownloadBook} sends a catalogue book's whole file, or a
 * book with priced chapters as an online book (ebk3) holding its free chapters only, whose priced
 * ones the reader asks for one by one through {@code Chap.Fee}.
 * {@code Chap.Fee} answers for a whole book (no cp) or one chapter (cp from 1) in the fee form
 * ({Data: {Charging: {FeeType, OrderUrl, NextCacheMaxNum}, DownloadInfo: {FileId, FileName,
 * DownloadUrl}}}): FeeType -1 (free: download DownloadUrl; NextCacheMaxNum free chapters follow)
 * or 1 (priced: OrderUrl, {@code Chap.FeePreview}, is the chapter's order page, which takes no
 * payment); {@code Chap.Download} sends a free chapter's text and refuses a priced one.
 * An online book's header ({@code Header.Download&bid=}) and chapters are in the reading core
 * stand-in's online-book form (see the top of {@code com.torbedor.iReader.JNI.core}): the header is
 * "#online-book ID", the chapter count and the titles; a chapter is "#chapter N" (from 0) and its text.
 * The reader's batch download: {@code Ebk3.KeyDownload} answers the book's chapter count (maxChapId)
 * and its pack's address, {@code Ebk3.Pack}, a zip of the free chapters from startChapID on.
 */
final class Books {

    /** How many chapters a batch download's pack holds at most. */
    private static final int PACK = 2;

    private Books() {
    }

    /** Chapter n (from 1) as Chap.Download sends it. */
    private static byte[] chapter(Catalog.Book book, int n) throws IOException {
        return ("#chapter " + (n - 1) + "\n" + book.chapters().get(n - 1)).getBytes(StandardCharsets.UTF_8);
    }

    /** An online book's header: "#online-book ID", the chapter count and the titles. */
    private static StringBuilder header(Catalog.Book book) throws IOException {
        StringBuilder header = new StringBuilder("#online-book " + book.id + "\n" + book.chapters().size() + "\n");
        for (String chapter : book.chapters()) {
            header.append(chapter.split("\n", 2)[0].trim()).append('\n');
        }
        return header;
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
            request.send(200, "text/plain; charset=utf-8", chapter(book, chapter));
            return true;
        });
        // the reader's batch download: the book's chapter count and its pack's address; the user may
        // have its free chapters (type 1; 0: none), as billing is not rebuilt and no priced one is bought
        server.onCa("Ebk3.KeyDownload", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            if (book == null) {
                return false;
            }
            int free = 0;
            while (free < book.chapters().size() && !book.priced(free + 1)) {
                free++;
            }
            request.envelope(0, "", Accounts.json("maxChapId", book.chapters().size(), "type", free > 0 ? 1 : 0,
                    "downUrl", request.base() + "/zybook3/app/app.php?ca=Ebk3.Pack&bid=" + book.id,
                    "assetInfo", "", "fileName", book.fileName(), "downloadCount", free));
            return true;
        });
        // a pack: a zip of up to PACK free chapters from startChapID on ("ID_N.cap", as Chap.Download
        // sends chapter N), and "end" when no free chapter follows
        server.onCa("Ebk3.Pack", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            int chapter = Integer.parseInt(request.param("startChapID"));
            if (book == null || chapter < 1) {
                return false;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (int n = 0; n < PACK && chapter <= book.chapters().size() && !book.priced(chapter); n++, chapter++) {
                    zip.putNextEntry(new ZipEntry(book.id + "_" + chapter + ".cap"));
                    zip.write(chapter(book, chapter));
                }
                if (chapter > book.chapters().size() || book.priced(chapter)) {
                    zip.putNextEntry(new ZipEntry("end"));
                }
            }
            request.send(200, "application/zip", bytes.toByteArray());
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
            request.send(200, "text/plain; charset=utf-8", header(book).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        });
        server.onCa("Bookshelf.DownloadBook", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            if (book == null) {
                return false;
            }
            if (book.price == 0) {
                request.send(200, "text/plain; charset=utf-8", book.bytes());
                return true;
            }
            // a book with priced chapters comes as an online book with its free chapters added
            StringBuilder online = header(book);
            for (int n = 1; n <= book.chapters().size() && !book.priced(n); n++) {
                online.append('\n').append(new String(chapter(book, n), StandardCharsets.UTF_8));
            }
            request.send(200, "text/plain; charset=utf-8", online.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        });
    }
}
