package zalverel.socket;

/**
 * Tokens that both ends compare exactly. Every message travels between SOAP_BEGIN and SOAP_END.
 */
public class SocketMessages {
    public final static String ENTER = "enter";

    public final static String SERVER_EXIT = "server_exit";

    public final static String CLIENT_EXIT = "client_exit";

    public final static String ACE_SERVER_EXIT = "ace_server_exit";

    public final static String ACE_CLIENT_EXIT = "ace_client_exit";

    public final static String SOAP_BEGIN = "<SOAP-BEGIN>";

    public final static String SOAP_END = "</SOAP-END>";
}
