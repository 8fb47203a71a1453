/*
 * Holds a region of a bit image as four corner points and derives integer X and Y extents from
 * them. A missing side is filled in from the other side and the image edge. merge and
 * addMissingRows build new boxes through the first constructor, so those extents are always
 * recomputed. Instances never change after construction.
 */
package zalverel.barcode;

import com.google.zxing.NotFoundException;

import zalverel.common.BitMatrix;
import zalverel.geometry.ResultPoint;

public final class BoundingBox {

    public final BitMatrix image;
    public final ResultPoint topLeft;
    public final ResultPoint bottomLeft;
    public final ResultPoint topRight;
    public final ResultPoint bottomRight;
    public final int minX;
    public final int maxX;
    public final int minY;
    public final int maxY;

    public BoundingBox(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint bottomRight)
            throws NotFoundException {
        boolean leftUnspecified;
        boolean rightUnspecified;
        if (topLeft == null || bottomLeft == null) {
            leftUnspecified = true;
        } else {
            leftUnspecified = false;
        }
        if (topRight == null || bottomRight == null) {
            rightUnspecified = true;
        } else {
            rightUnspecified = false;
        }
        // At least one complete side, with both top and bottom points, is required; otherwise
        // there is nothing to extend from.
        if (leftUnspecified && rightUnspecified) {
            NotFoundException exception = NotFoundException.getNotFoundInstance();
            throw exception;
        }
        if (leftUnspecified) {
            // A missing left side is pinned to column 0 at the right side's heights; e.g. topRight
            // (120, 30) yields topLeft (0, 30).
            topLeft = new ResultPoint(0, topRight.getY());
            bottomLeft = new ResultPoint(0, bottomRight.getY());
        } else if (rightUnspecified) {
            // A missing right side is pinned to the last column, width - 1, at the left side's
            // heights.
            topRight = new ResultPoint(image.getWidth() - 1, topLeft.getY());
            bottomRight = new ResultPoint(image.getWidth() - 1, bottomLeft.getY());
        }

        this.image = image;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        // The int casts truncate fractional coordinates. minY comes only from the top points and
        // maxY only from the bottom points.
        this.minX = (int) Math.min(topLeft.getX(), bottomLeft.getX());
        this.maxX = (int) Math.max(topRight.getX(), bottomRight.getX());
        this.minY = (int) Math.min(topLeft.getY(), topRight.getY());
        this.maxY = (int) Math.max(bottomLeft.getY(), bottomRight.getY());

    }

    /**
     * Shares the source's image and point objects rather than copying them, and repeats no
     * validation.
     */
    public BoundingBox(BoundingBox boundingBox) {
        this.image = boundingBox.image;
        this.topLeft = boundingBox.getTopLeft();
        this.bottomLeft = boundingBox.getBottomLeft();
        this.topRight = boundingBox.getTopRight();
        this.bottomRight = boundingBox.getBottomRight();
        this.minX = boundingBox.getMinX();
        this.maxX = boundingBox.getMaxX();
        this.minY = boundingBox.getMinY();
        this.maxY = boundingBox.getMaxY();
    }

    /**
     * If one box is null the other is returned as is, and two nulls give null. Otherwise the image
     * and left side come from leftBox and the right side from rightBox.
     */
    public static BoundingBox merge(BoundingBox leftBox, BoundingBox rightBox) throws NotFoundException {
        if (leftBox == null) {
            return rightBox;
        }
        if (rightBox == null) {
            return leftBox;
        }
        return new BoundingBox(leftBox.image, leftBox.topLeft, leftBox.bottomLeft, rightBox.topRight, rightBox.bottomRight);
    }

    /**
     * @param missingStartRows - count of missing rows at the top
     * @param missingEndRows   - count of missing rows at the bottom
     * @param isLeft           - {@code true} means we should look to the left of the code.
     * @return                  new {@link BoundingBox} with rows added, clamped to the image bounds
     */
    public BoundingBox addMissingRows(int missingStartRows, int missingEndRows, boolean isLeft)
            throws NotFoundException {
        // Only the corners on the chosen side move; the opposite side is carried over unchanged.
        ResultPoint newTopLeft = topLeft;
        ResultPoint newBottomLeft = bottomLeft;
        ResultPoint newTopRight = topRight;
        ResultPoint newBottomRight = bottomRight;

        if (missingStartRows > 0) {
            ResultPoint top = isLeft ? topLeft : topRight;
            // Clamped at the top edge; e.g. top y 5 with 8 missing rows gives -3, which becomes 0.
            int newMinY = (int) top.getY() - missingStartRows;
            if (newMinY < 0) {
                newMinY = 0;
            }
            ResultPoint newTop = new ResultPoint(top.getX(), newMinY);
            if (isLeft) {
                newTopLeft = newTop;
            } else {
                newTopRight = newTop;
            }
        }

        if (missingEndRows > 0) {
            ResultPoint bottom = isLeft ? bottomLeft : bottomRight;
            // Clamped at the bottom edge; e.g. bottom y 95, 10 missing rows and height 100 give
            // 105, which becomes 99.
            int newMaxY = (int) bottom.getY() + missingEndRows;
            if (newMaxY >= image.getHeight()) {
                newMaxY = image.getHeight() - 1;
            }
            ResultPoint newBottom = new ResultPoint(bottom.getX(), newMaxY);
            if (isLeft) {
                newBottomLeft = newBottom;
            } else {
                newBottomRight = newBottom;
            }
        }

        BoundingBox boundingBox = new BoundingBox(image, newTopLeft, newBottomLeft, newTopRight, newBottomRight);

        return boundingBox;
    }

    public int getMinX() {
        return minX;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public ResultPoint getTopLeft() {
        return topLeft;
    }

    public ResultPoint getTopRight() {
        return topRight;
    }

    public ResultPoint getBottomLeft() {
        return bottomLeft;
    }

    public ResultPoint getBottomRight() {
        return bottomRight;
    }
}
