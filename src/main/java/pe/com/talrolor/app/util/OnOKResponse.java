/*
 * Callback with a single method signalling that OK was chosen.
 */
package pe.com.talrolor.app.util;

public interface OnOKResponse
{
    void onOK();
}
