/**
 * Plain data holder for one unit on the battle map: its type, cell, animation, stats and turn flags.
 */
public class LayoutState
{
    int type;
    Point cell= new Point();
    int animTick;
    int facing;
    int action;
    /**
     * Each array has room for 10 stats.
     */
    int[] maxStats= new int[ 10 ];
    int[] stats= new int[ 10 ];
    boolean moved;
    boolean done;
}
