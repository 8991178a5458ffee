package unnamed;

/**
 * Adds nothing to Flagged and serves only as a shared supertype.
 */
public abstract class MenuBase
extends Flagged {
}
