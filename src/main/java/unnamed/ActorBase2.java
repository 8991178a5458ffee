package unnamed;

/**
 * Empty layer between Character and ActorState; declares no members of its own.
 */
public abstract class ActorBase2 extends Character {
}
