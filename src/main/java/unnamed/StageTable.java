package unnamed;

public final class StageTable extends SpriteSheet  {

  /**
   * Passes packedData and images to SpriteSheet, with null as the middle argument.
   */
  StageTable(short packedData[], int intTable[], SpriteImage images[]) {
    super(packedData, null, images);
  }
}
