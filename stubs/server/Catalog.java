package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server stand-in's catalogue: short TXT books written for it ({@link AppServer#DATA}/ID.txt),
 * split into chapters at their "第…章" lines, each in one of the new-user picker's categories
 * (1 男生, 2 女生, 3 出版, 4 漫画, 5 听书). A book's chapters after its first {@code free} cost
 * {@code price} each; other areas read the books from {@link #BOOKS}.
 */
public final class Catalog {

    public static final List<Book> BOOKS = Collections.unmodifiableList(List.of(
            new Book(1001, "山门记", "林溪", 1, "男生", 3, 0),
            new Book(1002, "雨巷来信", "苏晚", 2, "女生", 2, 20),
            new Book(1003, "旧城往事", "周言", 3, "出版", 3, 0),
            new Book(1004, "灯塔十夜", "许川", 3, "出版", 10, 0)));

    private Catalog() {
    }

    /** The book of an id, or null. */
    public static Book book(int id) {
        for (Book book : BOOKS) {
            if (book.id == id) {
                return book;
            }
        }
        return null;
    }

    /** The books of a picker category (1-5). */
    public static List<Book> inCategory(int category) {
        List<Book> books = new ArrayList<>();
        for (Book book : BOOKS) {
            if (book.category == category) {
                books.add(book);
            }
        }
        return books;
    }

    /** A catalogue book. */
    public static final class Book {
        public final int id;
        public final String name;
        public final String author;
        public final int category;
        public final String categoryName;
        /** How many chapters from the first are free. */
        public final int free;
        /** The price of each chapter after the free ones (0: all free). */
        public final int price;

        Book(int id, String name, String author, int category, String categoryName, int free, int price) {
            this.id = id;
            this.name = name;
            this.author = author;
            this.category = category;
            this.categoryName = categoryName;
            this.free = free;
            this.price = price;
        }

        public File file() {
            return new File(AppServer.DATA, id + ".txt");
        }

        /** The whole book as its file holds it. */
        public byte[] bytes() throws IOException {
            return Files.readAllBytes(file().toPath());
        }

        /** The chapters' texts, each from its "第…章" heading to the next. */
        public List<String> chapters() throws IOException {
            List<String> chapters = new ArrayList<>();
            for (String part : new String(bytes(), StandardCharsets.UTF_8).split("(?m)(?=^第[^\\n]{1,9}章)")) {
                if (!part.trim().isEmpty()) {
                    chapters.add(part);
                }
            }
            return chapters;
        }

        /** Whether chapter n (from 1) costs money. */
        public boolean priced(int chapter) {
            return price > 0 && chapter > free;
        }

        /** The file name the app stores it under: a book with priced chapters is an online book (ebk3). */
        public String fileName() {
            return name + (price > 0 ? ".ebk3" : ".txt");
        }
    }
}
