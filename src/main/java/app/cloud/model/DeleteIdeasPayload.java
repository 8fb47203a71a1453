/*
 * Builds the JSON body that asks for one book's ideas to be deleted: the user name and rights plus
 * a "delItems" array with one item per idea. Each item carries the idea's type, the book's numeric
 * id and a one-element array holding the idea's unique key.
 */
package app.cloud.model;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.idea2.JsonConvertible;

public class DeleteIdeasPayload implements JsonConvertible {

    public BookItem book;
    public ArrayList<LocalIdeaBean> ideas;

    /**
     * Wraps a single idea in a new list so that both constructors feed the same serialiser.
     */
    public DeleteIdeasPayload(LocalIdeaBean ideaBean, BookItem book) {
        ideas = new ArrayList<LocalIdeaBean>();
        ideas.add(ideaBean);
        this.book = book;
    }

    public DeleteIdeasPayload(ArrayList<LocalIdeaBean> ideaBeans, BookItem book) {
        ideas = ideaBeans;
        this.book = book;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("usr", Account.getInstance().getUserName());
            jsonObject.put("rgt", Account.getInstance().getRights());
            jsonObject.put("delItems", toDeleteJson(ideas, book));
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Any exception, including one from a null list or a null book, ends the loop and returns the
     * items built so far, which may be an empty array.
     */
    public static JSONArray toDeleteJson(ArrayList<LocalIdeaBean> ideaBeanList, BookItem book) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < ideaBeanList.size(); i++) {
                JSONObject obj = new JSONObject();
                LocalIdeaBean bean = ideaBeanList.get(i);
                obj.put("type", bean.getIdeaType());
                obj.put("bookid", book.mBookID);
                JSONArray uniqueChecks = new JSONArray();
                uniqueChecks.put(0, bean.unique);
                obj.put("uniquecheks", uniqueChecks);
                jsonArray.put(i, obj);
            }
        } catch (Exception e) {
        }
        return jsonArray;
    }
}
