package unnamed;

/**
 * Empty abstract subclass of CodeEntryCanvas that adds no members.
 */
public abstract class PanelBase extends CodeEntryCanvas
{
}
