package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The server stand-in's book lists and their comments: lists of catalogue books ({@link Catalog})
 * in the channel's classes, with tags, favourites and likes, and comments with their replies, all
 * kept while the server runs. It answers the channel (Booklist.Channel, ChannelMore, TagMore,
 * SearchTag), the lists' search (api.php searchMultiple and getSuggestionWithType), a list's
 * detail (/zyus/booklist/info), adding one of its books to the shelf (Get.DownOneBookInfo) and
 * the comments (Comment.List, Detail, SubmitReply, DoLike: a user likes a comment once), and a
 * user's new list (client_add_booklist), kept with the user as its owner.
 */
final class BookLists {

    private static final int PAGE = 10;

    /** A book list. */
    private static final class BookList {
        final int id;
        final String classId;
        final String className;
        final String name;
        final String desc;
        final String nick;
        final String[] tags;
        final List<Integer> books = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
        int likes;
        String owner = "";
        final String time = now();

        BookList(int id, String classId, String className, String name, String desc, String nick, String[] tags, int... books) {
            this.id = id;
            this.classId = classId;
            this.className = className;
            this.name = name;
            this.desc = desc;
            this.nick = nick;
            this.tags = tags;
            for (int book : books) {
                this.books.add(book);
            }
        }
    }

    /** A comment on a list, or a reply to a comment (parent). */
    private static final class Comment {
        final int id;
        final int listId;
        final int parent;
        final String user;
        final String content;
        final String time = now();
        final Set<String> likes = new LinkedHashSet<>();

        Comment(int id, int listId, int parent, String user, String content) {
            this.id = id;
            this.listId = listId;
            this.parent = parent;
            this.user = user;
            this.content = content;
        }
    }

    private final List<BookList> lists = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();

    private BookLists() {
        lists.add(new BookList(1, "1", "编辑推荐", "入门好书", "读来轻松的几本好书", "书友小林", new String[]{"成长", "江湖"}, 1001, 1003));
        lists.add(new BookList(2, "1", "编辑推荐", "雨天读物", "下雨天适合读的书", "书友阿晚", new String[]{"言情"}, 1002));
        lists.add(new BookList(3, "2", "热门书单", "全部藏书", "书库里的每一本", "书友周周", new String[]{"成长", "言情"}, 1001, 1002, 1003));
        lists.add(new BookList(4, "1", "编辑推荐", "江湖夜话", "夜里读的江湖故事", "书友老陈", new String[]{"江湖"}, 1003));
        comments.add(new Comment(1, 1, 0, "书友甲", "这份书单很适合入门"));
        comments.add(new Comment(2, 1, 1, "书友乙", "同意，山门记尤其好看"));
    }

    static void register(AppServer server) {
        BookLists state = new BookLists();
        server.onCa("Booklist.Channel", request -> state.channel(request));
        server.onCa("Booklist.ChannelMore", request -> state.more(request, request.param("class_id"), null));
        server.onCa("Booklist.TagMore", request -> state.more(request, null, request.param("tag")));
        server.onCa("Booklist.SearchTag", request -> state.tags(request));
        server.onPath("/zybook3/u/p/api.php", request -> state.search(request));
        server.onPath("/zyus/booklist/info", request -> state.info(request));
        server.onCa("Get.DownOneBookInfo", request -> state.bookInfo(request));
        server.onCa("Comment.List", request -> state.comments(request));
        server.onCa("Comment.Detail", request -> state.comment(request));
        server.onCa("Comment.SubmitReply", request -> state.submit(request));
        server.onCa("Comment.DoLike", request -> state.like(request));
        server.onPath("/cmnt/booklist/client/client_add_booklist", request -> state.add(request));
    }

    private synchronized boolean channel(AppServer.Request request) throws IOException {
        JSONArray classes = new JSONArray();
        try {
            for (String classId : classIds()) {
                List<BookList> of = of(classId, null);
                JSONObject info = new JSONObject().put("total", of.size()).put("book_lists", json(of.subList(0, Math.min(2, of.size()))));
                classes.put(new JSONObject().put("id", classId).put("class_name", of.get(0).className)
                        .put("has_more", of.size() > 2 ? "yes" : "no").put("size", Math.min(2, of.size())).put("booklist_info", info));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        request.envelope(0, "OK", classes);
        return true;
    }

    /** A page of a class's or a tag's lists, from the 1-based start. */
    private synchronized boolean more(AppServer.Request request, String classId, String tag) throws IOException {
        List<BookList> of = of(classId, tag);
        int start = Math.max(1, number(request.param("start"), 1));
        int size = Math.max(1, number(request.param("size"), PAGE));
        JSONArray page = json(of.subList(Math.min(start - 1, of.size()), Math.min(start - 1 + size, of.size())));
        try {
            JSONObject info = new JSONObject().put("total", of.size()).put("book_lists", page);
            request.envelope(0, "OK", tag != null ? info : new JSONObject().put("class_name", of.isEmpty() ? "" : of.get(0).className).put("booklist_info", info));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private synchronized boolean tags(AppServer.Request request) throws IOException {
        Set<String> tags = new LinkedHashSet<>();
        for (BookList list : lists) {
            tags.addAll(List.of(list.tags));
        }
        try {
            request.envelope(0, "OK", new JSONArray().put(new JSONObject().put("name", "标签").put("values", new JSONArray(tags))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** The lists whose name or description holds the word, or that carry it as a tag: as suggestions, or a page. */
    private synchronized boolean search(AppServer.Request request) throws IOException {
        boolean suggest = "getSuggestionWithType".equals(request.param("Act"));
        if (!suggest && !"bkList".equals(request.param("type"))) {
            return false;
        }
        String word = String.valueOf(request.param(suggest ? "word" : "keyWord"));
        List<BookList> found = new ArrayList<>();
        for (BookList list : lists) {
            if (list.name.contains(word) || list.desc.contains(word) || List.of(list.tags).contains(word)) {
                found.add(list);
            }
        }
        int page = Math.max(1, number(request.param("currentPage"), 1));
        int size = Math.max(1, number(request.param("pageSize"), PAGE));
        try {
            if (suggest) {
                JSONArray names = new JSONArray();
                for (BookList list : found) {
                    names.put(new JSONObject().put("word", list.name).put("type", 0));
                }
                request.envelope(0, "OK", new JSONObject().put("suggestion", names));
                return true;
            }
            JSONObject pages = new JSONObject().put("currentPage", page).put("pageSize", size)
                    .put("totalRecord", found.size()).put("totalPage", (found.size() + size - 1) / size);
            JSONArray datas = json(found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size())));
            request.envelope(0, "OK", new JSONObject().put("bkList", new JSONObject().put("page", pages).put("datas", datas)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** A list's detail: the list, its maker and a page of its books. */
    private synchronized boolean info(AppServer.Request request) throws IOException {
        BookList list = list(request.param("bookListId"));
        if (list == null) {
            request.envelope(1, "书单不存在", null);
            return true;
        }
        int page = Math.max(1, number(request.param("page"), 1));
        try {
            JSONArray books = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, list.books.size()); i++) {
                Catalog.Book book = Catalog.book(list.books.get(i));
                books.put(new JSONObject().put("id", String.valueOf(book.id)).put("name", book.name).put("author", book.author)
                        .put("category", book.categoryName).put("description", book.chapters().get(0).trim())
                        .put("like", "0").put("dislike", "0"));
            }
            String user = request.param("usr");
            JSONObject body = new JSONObject().put("books", books)
                    .put("info", new JSONObject().put("id", String.valueOf(list.id)).put("name", list.name).put("desc", list.desc)
                            .put("updateTime", list.time).put("status", "pass").put("isPublic", "public")
                            .put("canCollect", !list.favourites.contains(user)).put("collectNum", String.valueOf(list.favourites.size())))
                    .put("user", new JSONObject().put("userName", list.owner).put("nickName", list.nick));
            request.envelope(0, "OK", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** The shelf command of a catalogue book: where the app gets its file. */
    private boolean bookInfo(AppServer.Request request) throws IOException {
        Catalog.Book book = Catalog.book(number(request.param("bid"), 0));
        if (book == null) {
            request.envelope(1, "书籍不存在", null);
            return true;
        }
        try {
            JSONObject download = new JSONObject().put("FileId", book.id).put("FileName", book.fileName())
                    .put("DownloadUrl", request.base() + "/zybook3/app/app.php?ca=Bookshelf.DownloadBook&bid=" + book.id);
            request.json(new JSONObject().put("code", 0).put("msg", "OK")
                    .put("command", new JSONObject().put("Data", new JSONObject().put("DownloadInfo", download))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** A page of a list's comments. */
    private synchronized boolean comments(AppServer.Request request) throws IOException {
        BookList list = list(request.param("booklist_id"));
        List<Comment> of = new ArrayList<>();
        for (Comment comment : comments) {
            if (list != null && comment.listId == list.id && comment.parent == 0) {
                of.add(comment);
            }
        }
        int page = Math.max(1, number(request.param("p"), 1));
        JSONArray json = new JSONArray();
        for (Comment comment : of.subList(Math.min((page - 1) * PAGE, of.size()), Math.min(page * PAGE, of.size()))) {
            json.put(json(comment));
        }
        try {
            request.envelope(0, "OK", new JSONObject().put("count", of.size()).put("list", json));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** A comment with a page of its replies. */
    private synchronized boolean comment(AppServer.Request request) throws IOException {
        Comment comment = comment(number(request.param("cmnt_id"), 0));
        int page = Math.max(1, number(request.param("p"), 1));
        JSONArray replies = new JSONArray();
        List<Comment> of = replies(comment);
        for (Comment reply : of.subList(Math.min((page - 1) * PAGE, of.size()), Math.min(page * PAGE, of.size()))) {
            replies.put(json(reply));
        }
        try {
            request.envelope(0, "OK", new JSONObject().put("cmnt", comment == null ? null : json(comment)).put("reply_list", replies));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private synchronized boolean submit(AppServer.Request request) throws IOException {
        BookList list = list(request.param("booklist_id"));
        String content = request.param("content");
        if (list == null || content == null) {
            request.envelope(1, list == null ? "书单不存在" : "内容不能为空", null);
            return true;
        }
        Comment comment = new Comment(comments.size() + 1, list.id, number(request.param("parent"), 0), request.param("user_name"), content);
        comments.add(comment);
        request.envelope(0, "OK", json(comment));
        return true;
    }

    /** A user's new list of the catalogue books sent, in no class of the channel: its id and the one list made. */
    private synchronized boolean add(AppServer.Request request) throws IOException {
        BookList list = new BookList(lists.size() + 1, null, "", request.param("name"), String.valueOf(request.param("description")), request.param("user_name"), new String[0]);
        list.owner = request.param("user_name");
        try {
            JSONArray books = new JSONArray(String.valueOf(request.param("books")));
            for (int i = 0; i < books.length(); i++) {
                list.books.add(books.getJSONObject(i).getInt("id"));
            }
            lists.add(list);
            request.envelope(0, "OK", new JSONObject().put("id", list.id).put("times", 1));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private synchronized boolean like(AppServer.Request request) throws IOException {
        Comment comment = comment(number(request.param("cmnt_id"), 0));
        if (comment == null) {
            request.envelope(1, "评论不存在", null);
        } else if (!comment.likes.add(request.param("user_name"))) {
            request.envelope(31201, "已赞过", null);
        } else {
            request.envelope(0, "OK", null);
        }
        return true;
    }

    private List<String> classIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (BookList list : lists) {
            if (list.classId != null) {
                ids.add(list.classId);
            }
        }
        return new ArrayList<>(ids);
    }

    private List<BookList> of(String classId, String tag) {
        List<BookList> of = new ArrayList<>();
        for (BookList list : lists) {
            if ((classId == null || classId.equals(list.classId)) && (tag == null || List.of(list.tags).contains(tag))) {
                of.add(list);
            }
        }
        return of;
    }

    private BookList list(String id) {
        for (BookList list : lists) {
            if (String.valueOf(list.id).equals(id)) {
                return list;
            }
        }
        return null;
    }

    private Comment comment(int id) {
        return id > 0 && id <= comments.size() ? comments.get(id - 1) : null;
    }

    private List<Comment> replies(Comment comment) {
        List<Comment> replies = new ArrayList<>();
        for (Comment reply : comments) {
            if (comment != null && reply.parent == comment.id) {
                replies.add(reply);
            }
        }
        return replies;
    }

    private JSONArray json(List<BookList> of) {
        JSONArray array = new JSONArray();
        for (BookList list : of) {
            int count = 0;
            for (Comment comment : comments) {
                count += comment.listId == list.id ? 1 : 0;
            }
            try {
                array.put(new JSONObject().put("id", String.valueOf(list.id)).put("name", list.name).put("description", list.desc)
                        .put("user_nick", list.nick).put("count", list.books.size()).put("comment_num", count)
                        .put("like", list.likes).put("fav_num", list.favourites.size()).put("create_time", list.time)
                        .put("user_level", 1).put("type", "0").put("tags", new JSONArray(List.of(list.tags))));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    private JSONObject json(Comment comment) {
        try {
            return new JSONObject().put("id", String.valueOf(comment.id)).put("user_name", comment.user).put("user_nick", comment.user)
                    .put("time", comment.time).put("content", comment.content).put("reply", replies(comment).size())
                    .put("agree", comment.likes.size()).put("reply_all", replies(comment).size());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
