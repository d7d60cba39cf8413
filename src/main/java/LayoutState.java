/**
 * Plain data holder for the layout state of a single text block.
 */
public class LayoutState
{
    int caseIndex;
    Point buffer= new Point();
    int maxWidth;
    int lineCount;
    int lineSpacing;
    /**
     * Each array has room for 10 lines.
     */
    int[] widths= new int[ 10 ];
    int[] heights= new int[ 10 ];
    boolean wrapEnabled;
    boolean visible;
}
