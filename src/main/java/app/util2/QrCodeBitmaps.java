/*
 * Turns QR generation into a Bitmap. QrCodeGenerator writes the image to savePath, and on reported
 * success that file is decoded back into memory. A false result gives null.
 * BitmapFactory.decodeFile can also yield null if the written file cannot be read, so callers must
 * handle null either way.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.qrscan.QrCodeGenerator;

public class QrCodeBitmaps {
	public static Bitmap createQrBitmap(String str, int qrWidth,int qrHeight, int logoWidth, int logoHeight, Bitmap logo,  String savePath,ErrorCorrectionLevel level) {
		boolean startGen = QrCodeGenerator.generateQrImage(str, qrWidth, qrHeight, logoWidth, logoHeight, logo, savePath,
				level);
		if (startGen) {
			return BitmapFactory.decodeFile(savePath);
		} else {
			return null;
		}
	}

	/**
	 * 生成基本二维码
	 *
	 * @param str        二维码对应地址
	 * @param qrWidth    二维码宽度
	 * @param qrHeight   二维码高度
	 * @param logoWidth  logo宽度
	 * @param logo       logo的bitmap
	 * @param savePath   二维码图片保存路径
	 */
	public static Bitmap createQrBitmapBasic(String str, int qrWidth, int qrHeight, int logoWidth,
                                                                   Bitmap logo, String savePath) {
		boolean startGen = QrCodeGenerator.generateBasicQrImage(str, qrWidth, qrHeight, -1, logoWidth, logo, savePath);
		if (startGen) {
			return BitmapFactory.decodeFile(savePath);
		} else {
			return null;
		}
	}
}
