/*
 * Callback contract: handlingDone receives the result, handlingError an error message.
 */
package lt.jalvivia.manodienynas.utils;

public interface IDiaryActivity {
    void handlingDone(Object result);
    void handlingError(String errorMessage);
}
