/*
 * Callback reporting success or failure without carrying any result value.
 */
package pe.com.talrolor.app.util;

public interface OnResponse
{
    public void onSuccess();
    public void onFailure();
}
