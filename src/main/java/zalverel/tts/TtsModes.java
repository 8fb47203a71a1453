/*
 * Integer constants for the speech mode: MODE_SINGLE is 0 and MODE_LOOP is 1.
 */
package zalverel.tts;

/**
 * tts模式
 */
public class TtsModes {

    public static final int MODE_SINGLE = 0x00;

    public static final int MODE_LOOP = 0x01;
}
