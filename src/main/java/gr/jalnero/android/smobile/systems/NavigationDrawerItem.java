/*
 * Lets a drawer entry say whether it is shown as a group.
 */
package gr.jalnero.android.smobile.systems;

public interface NavigationDrawerItem
{
    boolean shouldBeDisplayedAsAGroup();
}
