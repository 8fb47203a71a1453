/*
 * A plain holder that pairs an int array of offsets with a text label.
 */
package app.chm.reader;

public class ChapterPatchData {
  public int[] offsets;
  public String label;
}
