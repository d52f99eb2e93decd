/*
 * Callback for an asynchronous result: a value on success, exception on failure.
 */
package pe.com.talrolor.app.util;

public interface OnAsyncResponse<TypeResponse>
{
    public void onSuccess(TypeResponse resp);
    public void onFailure(Exception ex);
}
