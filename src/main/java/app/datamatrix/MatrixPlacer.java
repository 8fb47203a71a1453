/*
 * Lays the bits of a codeword sequence into a width-by-height grid in the diagonal Data Matrix
 * placement pattern. The constructor marks every cell unfilled (-1). place() walks alternating
 * up-right and down-left diagonals from row 4, column 0, giving each free position the next
 * codeword through placeUtahModule, while the corner methods place codewords the walk meets at the
 * grid edges. All writes go through placeModule, which wraps out-of-range positions. Construct,
 * call place() once, then read cells with get or getBits.
 */
package app.datamatrix;

import java.util.Arrays;

public class MatrixPlacer {
    public final int height;
    public final int width;
    /**
     * Row-major cells at index width*row+column: -1 means unfilled, 0 or 1 is a placed bit;
     * getBits returns this same array.
     */
    public final byte[] bits;
    public final CharSequence text;

    public MatrixPlacer(CharSequence codewords, int baseMatrixWidth, int baseMatrixHeight) {
        this.text = codewords;
        this.width = baseMatrixWidth;
        this.height = baseMatrixHeight;
        this.bits = new byte[this.width * this.height];
        Arrays.fill(this.bits, (byte) -1);
    }

    /**
     * Takes column before row, the reverse of placeModule; an unfilled cell (-1) reads as false.
     */
    public final boolean get(int column, int row) {
        return this.bits[(this.width * row) + column] == 1;
    }

    public final int getHeight() {
        return this.height;
    }

    public final byte[] getBits() {
        return this.bits;
    }

    public final int getWidth() {
        return this.width;
    }

    private void setBit(int column, int row, boolean bit) {
        this.bits[(this.width * row) + column] = bit ? (byte) 1 : (byte) 0;
    }

    private boolean isFilled(int column, int row) {
        // A placed 0 counts as filled; only the initial -1 does not.
        return this.bits[(this.width * row) + column] >= 0;
    }

    /**
     * Fills the 3x3 block ending at (row, column) except its top-right cell, with bit 1 at
     * top-left and bit 8 at (row, column).
     */
    private void placeUtahModule(int row, int column, int codeword) {
        placeModule(row - 2, column - 2, codeword, 1);
        placeModule(row - 2, column - 1, codeword, 2);
        placeModule(row - 1, column - 2, codeword, 3);
        placeModule(row - 1, column - 1, codeword, 4);
        placeModule(row - 1, column, codeword, 5);
        placeModule(row, column - 2, codeword, 6);
        placeModule(row, column - 1, codeword, 7);
        placeModule(row, column, codeword, 8);
    }

    private void placeModule(int row, int column, int codeword, int bitIndex) {
        int adjustRow = row;
        int adjustColumn = column;
        // Positions outside the matrix wrap around to the opposite side
        if (adjustRow < 0) {
            adjustRow += this.height;
            // Example with height 10: row -1 becomes 9 and the column shifts by 4 - (14 % 8) = -2,
            // which the column test below can then wrap as well.
            adjustColumn += 4 - ((this.height + 4) % 8);
        }
        if (adjustColumn < 0) {
            adjustColumn += this.width;
            adjustRow += 4 - ((this.width + 4) % 8);
        }
        // bitIndex 1 tests the most significant bit (1 << 7 = 128) and bitIndex 8 tests 1; charAt
        // throws once codeword passes the text's end, so the text must hold a codeword for every
        // position place() reaches.
        setBit(adjustColumn, adjustRow, (this.text.charAt(codeword) & (1 << (8 - bitIndex))) != 0);
    }

    /**
     * Three bits along the bottom-left edge, then five in the right column from the top.
     */
    private void placeCorner1(int codeword) {
        placeModule(this.height - 1, 0, codeword, 1);
        placeModule(this.height - 1, 1, codeword, 2);
        placeModule(this.height - 1, 2, codeword, 3);
        placeModule(0, this.width - 2, codeword, 4);
        placeModule(0, this.width - 1, codeword, 5);
        placeModule(1, this.width - 1, codeword, 6);
        placeModule(2, this.width - 1, codeword, 7);
        placeModule(3, this.width - 1, codeword, 8);
    }

    private void placeCorner2(int codeword) {
        placeModule(this.height - 3, 0, codeword, 1);
        placeModule(this.height - 2, 0, codeword, 2);
        placeModule(this.height - 1, 0, codeword, 3);
        placeModule(0, this.width - 4, codeword, 4);
        placeModule(0, this.width - 3, codeword, 5);
        placeModule(0, this.width - 2, codeword, 6);
        placeModule(0, this.width - 1, codeword, 7);
        placeModule(1, this.width - 1, codeword, 8);
    }

    private void placeCorner3(int codeword) {
        placeModule(this.height - 3, 0, codeword, 1);
        placeModule(this.height - 2, 0, codeword, 2);
        placeModule(this.height - 1, 0, codeword, 3);
        placeModule(0, this.width - 2, codeword, 4);
        placeModule(0, this.width - 1, codeword, 5);
        placeModule(1, this.width - 1, codeword, 6);
        placeModule(2, this.width - 1, codeword, 7);
        placeModule(3, this.width - 1, codeword, 8);
    }

    private void placeCorner4(int codeword) {
        placeModule(this.height - 1, 0, codeword, 1);
        placeModule(this.height - 1, this.width - 1, codeword, 2);
        placeModule(0, this.width - 3, codeword, 3);
        placeModule(0, this.width - 2, codeword, 4);
        placeModule(0, this.width - 1, codeword, 5);
        placeModule(1, this.width - 3, codeword, 6);
        placeModule(1, this.width - 2, codeword, 7);
        placeModule(1, this.width - 1, codeword, 8);
    }

    // Walks the matrix diagonally, placing each codeword, then fills the unused corner
    public final void place() {
        int pos = 0;
        int row = 4;
        int column = 0;
        do {
            if (row == this.height && column == 0) {
                int pos2 = pos + 1;
                placeCorner1(pos);
                pos = pos2;
            }
            // width % 4 != 0 and width % 8 == 4 never both hold, so at most one of corners 2 and 3
            // fires; width 12 gives only corner 3.
            if (row == this.height - 2 && column == 0 && this.width % 4 != 0) {
                int pos3 = pos + 1;
                placeCorner2(pos);
                pos = pos3;
            }
            if (row == this.height - 2 && column == 0 && this.width % 8 == 4) {
                int pos4 = pos + 1;
                placeCorner3(pos);
                pos = pos4;
            }
            if (row == this.height + 4 && column == 2 && this.width % 8 == 0) {
                int pos5 = pos + 1;
                placeCorner4(pos);
                pos = pos5;
            }
            while (true) {
                // Positions outside the grid or already taken by a corner block are skipped
                // without using a codeword.
                if (row < this.height && column >= 0 && !isFilled(column, row)) {
                    int pos6 = pos + 1;
                    placeUtahModule(row, column, pos);
                    pos = pos6;
                }
                row -= 2;
                column += 2;
                if (row < 0 || column >= this.width) {
                    break;
                }
            }
            // The down-left diagonal starts one row down and three columns right of where the
            // up-right one left the grid.
            int row3 = row + 1;
            int column3 = column + 3;
            while (true) {
                if (row3 >= 0 && column3 < this.width && !isFilled(column3, row3)) {
                    int pos7 = pos + 1;
                    placeUtahModule(row3, column3, pos);
                    pos = pos7;
                }
                row3 += 2;
                column3 -= 2;
                if (row3 < this.height) {
                    if (column3 < 0) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // The loop ends only once both row and column are past the grid.
            row = row3 + 3;
            column = column3 + 1;
        } while (row < this.height || column < this.width);
        // If no codeword reached the bottom-right cell, it and the cell diagonally above-left of
        // it are set to 1.
        if (!isFilled(this.width - 1, this.height - 1)) {
            setBit(this.width - 1, this.height - 1, true);
            setBit(this.width - 2, this.height - 2, true);
        }
    }
}
