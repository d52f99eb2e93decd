/*
 * Callback for a yes-or-no answer, reporting OK or No.
 */
package pe.com.talrolor.app.util;

public interface OnOKNoResponse
{
    void onOK();
    void onNo();
}
