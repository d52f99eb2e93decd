/*
 * Callback receiving a picked date as separate year, month, day values.
 */
package pe.com.talrolor.app.util;

public interface OnPickDate
{
    void onPick(int year, int month, int day);
}
