/*
 * Empty abstract subclass of TextBase that adds no members.
 */
package unnamed;

public abstract class BaseWidget extends TextBase
{
}
