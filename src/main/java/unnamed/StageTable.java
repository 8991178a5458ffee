package unnamed;

public final class StageTable extends SpriteSheet  {

  /**
   * Passes tileData and images to SpriteSheet, with null as the middle argument.
   */
  StageTable(short tileData[], int collisionData[], SpriteImage images[]) {
    super(tileData, null, images);
  }
}
