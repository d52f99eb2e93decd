package pe.com.talrolor.app.util;

public interface OnDialogResponse
{
    void onRespose(String item);
    void onCancel();
}
