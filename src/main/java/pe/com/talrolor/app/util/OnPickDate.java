package pe.com.talrolor.app.util;

public interface OnPickDate
{
    void OnPick(int year, int month, int day);
}
