/*
 * Holds one shared integer constant, ERROR, whose value is 404.
 */
package lt.jalvivia.manodienynas.utils;

public class ItemID
{
    public static final int ERROR = 404;
}
