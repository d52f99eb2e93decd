/*
 * Callback that hands a single action value of the given type.
 */
package pe.com.talrolor.app.util;

public interface OnActionResponse <TypeResponse>
{
    public void onAction(TypeResponse action);
}
