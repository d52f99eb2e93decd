/*
 * Callback for a confirm-or-cancel choice, one method per outcome.
 */
package pe.com.talrolor.app.util;

public interface OnConfirmResponse
{
    void onConfirm();
    void onCancel();
}
