package zalverel.booklist;

/**
 * Told whether adding books to a book list worked; type tells which list they went to.
 */
public interface AddToBookListCallback {

    void onSuccess(int type);

    void onError();
}
