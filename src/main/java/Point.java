/**
 * Mutable pair of int coordinates, used for positions and sizes.
 */
public class Point {
  public int posX;
  
  public int posY;
  
  public Point() {
    this.posX = 0;
    this.posY = 0;
  }
  
  public Point(int posX, int posY) {
    this.posX = posX;
    this.posY = posY;
  }
}
