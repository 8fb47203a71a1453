/*
 * Declares the integer command ids and a single varargs dispatch method, through which callers
 * send one of those ids along with its parameters.
 */
package app.note.json;

public interface NoteCommandHandler {
  // 命令ID，作为 dispatch 的 functionId
  public static final int CMD_ONE = 0x00100100;
  public static final int CMD_TWO = 0x00100003;
  public static final int CMD_THREE = 0x00100004;
  public static final int CMD_FOUR = 0x00100101;
  public static final int CMD_FIVE = 0x00100102;

  public void dispatch(int functionId, Object... params);
}
