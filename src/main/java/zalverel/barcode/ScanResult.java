package zalverel.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * What a scan of the camera preview decoded: the text and the kind of code it came from.
 */
public class ScanResult {

    public final String text;
    public final BarcodeFormat format;

    public ScanResult(String text, BarcodeFormat format) {
        this.text = text;
        this.format = format;
    }

    public ScanResult(Result result) {
        this(result.getText(), result.getBarcodeFormat());
    }

    public String getText() {
        return text;
    }

    public BarcodeFormat getFormat() {
        return format;
    }
}
