package unnamed;

public final class Hero2 extends Walker {

    protected Hero2() {
        super(8, 0, 0);
        this.vars[24] = 0;
        this.vars[19] = 0;
        this.requestMove(0, 1, 0);
    }

    protected final void onActivate() {
        this.vars[63] = 0;
        // vars[63] is cleared on every call, but vars[65] latches so aimAttack and fireAttack run
        // only once.
        if (this.vars[65] == 1) {
            return;
        }

        this.vars[65] = 1;
        this.aimAttack(17, 0x4B64, 0, 9);
        this.fireAttack();
    }

    protected final void takeDamage(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            this.activate(0);
            this.requestMove(1, 0, 0);
            this.vars[55] = 1;
            GameActor.world.playSound(17);
        }
    }

    protected final void step(int elapsed) {
        // Does nothing once takeDamage has set vars[55].
        if (this.vars[55] == 1) {
            return;
        }

        this.tickAndCheck(true, true, -1, elapsed);
        if (this.vars[68] == 2 && this.vars[29] != this.vars[30]) {
            this.activate(0);
        }
    }
}
