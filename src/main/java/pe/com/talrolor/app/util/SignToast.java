/*
 * Short-lived status dialog showing one image: the green check for success, the wron_red drawable
 * otherwise, or any drawable id given. The user cannot cancel it, and it closes itself about one
 * second after it is first shown, since onCreate runs on the first show.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import pe.com.talrolor.app.R;

public class SignToast extends Dialog
{
    private final int imageResource;

    public SignToast(Context context, boolean success)
    {
        super(context);
        if (success) this.imageResource = R.drawable.check_green;
        else this.imageResource = R.drawable.wron_red;
    }

    public SignToast(Context context, int imageResource)
    {
        super(context);
        this.imageResource = imageResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sign);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ImageView ivSign = findViewById(R.id.ivSign);
        ivSign.setImageResource(imageResource);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                dismiss();
            }
        };
        Timer timer = new Timer();
        // The task runs on the Timer's own thread; Dialog.dismiss posts itself to the dialog's
        // thread when called from another one.
        timer.schedule(timerTask, 1000);
    }
}
