package unnamed;

/**
 * groundY holds the floor height; BossEnemy sets it in init.
 */
public abstract class ActorState extends ActorBase2 {
  public int    groundY;

  public ActorState() {
    byte[][] patterns = {
        { 3, 0, 2, 0, 1, -1 },
        { 0, 1, 0, 2, 3, -1 },
        { 1, 3, 0, 2, 2, -1 },
        { 3, 2, 1, 2, 0, -1 },
        { 2, 0, 2, 1, 3, -1 }    };
  }

}
