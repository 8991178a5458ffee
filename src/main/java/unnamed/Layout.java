package unnamed;

public abstract class Layout extends BossEnemy {
    public Layout() {
        short[][][] bodyTileLayout = {
            {
                {0, 3, -1},
                {1, 3, -1},
                {0, -1},
                {1, -1},
                {1, 1, 3, -1}
            },
            {
                {0, 3, -1},
                {1, 3, -1},
                {2, 3, -1},
                {1, 2, 3, -1},
                {4, 3, 4, -1}
            }
        };
    }
}
