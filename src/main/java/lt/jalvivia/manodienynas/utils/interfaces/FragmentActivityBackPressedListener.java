/*
 * Contract for a single back-press callback that returns a boolean result.
 */
package lt.jalvivia.manodienynas.utils.interfaces;

public interface FragmentActivityBackPressedListener {
    boolean onBackPressed();
}
