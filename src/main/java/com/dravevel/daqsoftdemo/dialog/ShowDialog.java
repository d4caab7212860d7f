/*
 * Shows a centered modal notice built from the dialog_update_notice layout, filled with the given
 * text. The cancel view only closes it; the confirm view closes it and then runs the caller's
 * callback. The window background is made transparent so the inflated layout supplies the visible
 * frame.
 */
package com.dravevel.daqsoftdemo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dravevel.daqsoftdemo.R;

public class ShowDialog {
    public static void showUpdateNotice(Activity activity, String nNotice, final OnSureCallback callback){
        final Dialog dialog = new Dialog(activity,R.style.progress_dialog);
        View rootview = LayoutInflater.from(activity).inflate(R.layout.dialog_update_notice,null);
        TextView tvContent = rootview.findViewById(R.id.tv_dn_content);
        tvContent.setText(nNotice);
        View cancle = rootview.findViewById(R.id.tv_dn_cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        View sure = rootview.findViewById(R.id.tv_dn_sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed before click() runs, and callback is not null-checked,
                // so a null callback makes this tap throw.
                callback.click();
            }
        });
        dialog.setContentView(rootview);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Display display = activity.getWindowManager().getDefaultDisplay();
        lp.gravity = Gravity.CENTER;
        // The width is 80% of the display width, truncated by the cast; for example, a 1080-pixel
        // display gives 864.
        lp.width = (int) (display.getWidth() * 0.8); //定义宽度
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setAttributes(lp);
        // Outside touches are ignored, but setCancelable(true) still lets the back key close the
        // dialog without calling the callback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();

    }
    public interface OnSureCallback{
         void click();
    }
}
