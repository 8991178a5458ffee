/*
 * Empty abstract layer over BaseWidget that adds no members.
 */
package unnamed;

public abstract class Widget extends BaseWidget {
}
