/*
 * Decodes a QR code from a binary bitmap. With the PURE_BARCODE hint it crops and samples an
 * unrotated symbol straight from the black matrix. Otherwise Detector finds the symbol and
 * supplies the sampled bits and corner points. In both cases the bit grid goes to the
 * AbstractReportTask held in detector, and its output is packed into a Result with byte segments,
 * EC level and structured-append metadata when present.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultMetadataType;

import zalverel.decoder.AbstractReportTask;
import zalverel.decoder.FeeRequest;
import zalverel.common.BitMatrix;
import zalverel.common.DecoderResult;
import zalverel.common.DetectorResult;
import zalverel.barcode.BinaryBitmap;
import zalverel.barcode.Reader;
import zalverel.barcode.Result;
import zalverel.barcode.ResultPoint;
import zalverel.detector.Detector;

import java.util.List;
import java.util.Map;

public class QrCodeReader implements Reader {
   public static final ResultPoint[] NO_POINTS = new ResultPoint[0];
   public final AbstractReportTask detector = new AbstractReportTask();

   /**
    * Starting on the top-left black pixel, the first finder pattern is crossed diagonally (black,
    * white, black, white, black, 7 modules in all). The fifth colour change lands just past it, so
    * the distance walked divided by 7 gives the module size. For example, 28 px walked gives 4.0.
    */
   public static float computeModuleSize(int[] topLeft, BitMatrix image) throws NotFoundException {
      int height = image.getHeight();
      int width = image.getWidth();
      int x = topLeft[0];
      boolean inBlack = true;
      int y = topLeft[1];
      int transitions = 0;

      // walk the diagonal until five colour changes have been seen
      for(; x < width && y < height; x++, y++) {
         if(inBlack != image.get(x, y)) {
            if(++transitions == 5) {
               break;
            }

            inBlack = !inBlack;
         }
      }

      // Hitting an edge before the fifth change means no complete finder pattern was found.
      if(x == width || y == height) {
         throw NotFoundException.getNotFoundInstance();
      }
      return (float)(x - topLeft[0]) / 7.0F;
   }

   public static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {
      int[] topLeft = image.getTopLeftOnBit();
      int[] bottomRight = image.getBottomRightOnBit();
      if(topLeft == null || bottomRight == null) {
         throw NotFoundException.getNotFoundInstance();
      }

      float moduleSize = computeModuleSize(topLeft, image);
      int top = topLeft[1];
      int bottom = bottomRight[1];
      int left = topLeft[0];
      int right = bottomRight[0];
      if(left >= right || top >= bottom) {
         throw NotFoundException.getNotFoundInstance();
      }

      // The height sets the size, and a differing width is forced to match, provided the new right
      // edge stays inside the image.
      int size = bottom - top;
      if(size != right - left) {
         // treat the symbol as square
         right = left + size;
         if(right >= image.getWidth()) {
            throw NotFoundException.getNotFoundInstance();
         }
      }

      // Bounds are inclusive, hence the +1. For example, left 10, right 93 and module 4 give 84/4
      // = 21 columns.
      int columns = Math.round((float)(right - left + 1) / moduleSize);
      int rows = Math.round((float)(size + 1) / moduleSize);
      if(columns <= 0 || rows <= 0) {
         throw NotFoundException.getNotFoundInstance();
      }
      // QR symbols are square, so unequal counts mean the crop is wrong.
      if(rows != columns) {
         throw NotFoundException.getNotFoundInstance();
      }

      // Shifting by half a module moves every sample to a module centre. A module of 4 px gives a
      // nudge of 2.
      int nudge = (int)(moduleSize / 2.0F);
      top += nudge;
      left += nudge;
      // If the last sample column would fall past right, left is pulled back, but only by up to
      // the nudge. For example, 21 columns, module 4, left 12 and right 93 give 80 + 12 − 93 = −1,
      // so nothing moves.
      int overshootRight = (int)((float)(columns - 1) * moduleSize) + left - right;
      if(overshootRight > 0) {
         if(overshootRight > nudge) {
            throw NotFoundException.getNotFoundInstance();
         }

         left -= overshootRight;
      }

      int overshootDown = (int)((float)(rows - 1) * moduleSize) + top - bottom;
      if(overshootDown > 0) {
         if(overshootDown > nudge) {
            throw NotFoundException.getNotFoundInstance();
         }

         top -= overshootDown;
      }

      BitMatrix bits = new BitMatrix(columns, rows);

      for(int row = 0; row < rows; ++row) {
         // Sample offsets are truncated to whole pixels, both for the row here and for the column
         // below.
         int sampleY = (int)((float)row * moduleSize) + top;

         for(int column = 0; column < columns; ++column) {
            if(image.get((int)((float)column * moduleSize) + left, sampleY)) {
               bits.set(column, row);
            }
         }
      }

      return bits;
   }

   @Override
   public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
      // Without hints, decoding always takes the Detector path.
      return this.decode(image, null);
   }

   public final AbstractReportTask getDetector() {
      return this.detector;
   }

   @Override
   public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
      DecoderResult decoderResult;
      ResultPoint[] points;
      // The pure path has no located corners, so it uses the shared empty NO_POINTS array.
      if(hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         BitMatrix bits = extractPureBits(image.getBlackMatrix());
         decoderResult = this.detector.decode(bits, hints);
         points = NO_POINTS;
      } else {
         DetectorResult detectorResult = (new Detector(image.getBlackMatrix())).detectWithHints(hints);
         decoderResult = this.detector.decode(detectorResult.getBits(), hints);
         points = detectorResult.getPoints();
      }

      // A FeeRequest carried in the decoder's extra data is given the result points as well.
      if(decoderResult.getOther() instanceof FeeRequest) {
         ((FeeRequest)decoderResult.getOther()).setPoints(points);
      }

      // The format is always QR_CODE, whichever path produced the bits.
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
      List byteSegments = decoderResult.getByteSegments();
      if(byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getECLevel();
      if(ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      if(decoderResult.isStructuredAppend()) {
         result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
         result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
      }

      return result;
   }

   /**
    * There is no per-decode state to clear, and the detector field is reused across calls.
    */
   @Override
   public void reset() {
   }
}
