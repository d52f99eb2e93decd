/*
 * Callback for a choice returning a chosen string, or cancellation.
 */
package pe.com.talrolor.app.util;

public interface OnDialogResponse
{
    void onResponse(String item);
    void onCancel();
}
