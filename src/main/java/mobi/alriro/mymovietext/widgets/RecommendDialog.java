/*
 * Dialog that recommends installing another app: it fills the recommend layout with its banner,
 * icon, colors and message, and the open button calls AppLauncher with a fixed package and
 * activity name, then closes. The cancel button only closes the dialog.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.alriro.lib.launcher.AppLauncher;
import mobi.alriro.mymovietext.R;

public class RecommendDialog extends Dialog {

    public RecommendDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recommend);

        Button btn_open = (Button) findViewById(R.id.btn_open);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // setBackground exists only from API 16, so older devices clear the background through the
        // older setBackgroundDrawable; either way the cancel button shows just its text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn_cancel.setBackground(null);
        } else {
            btn_cancel.setBackgroundDrawable(null);
        }
        TextView text = (TextView) findViewById(R.id.text);

        // The root background and the cancel text use the same color value.
        findViewById(R.id.root_layout).setBackgroundColor(Color.parseColor("#FFBA41"));
        ImageView logo_1 = (ImageView) findViewById(R.id.logo_1);
        logo_1.setImageResource(R.mipmap.img_recommend_bannar);
        ImageView logo_2 = (ImageView) findViewById(R.id.logo_2);
        logo_2.setImageResource(R.mipmap.img_google_icon);
        btn_open.setBackgroundResource(R.drawable.btn_mycollage_google_play);
        btn_cancel.setTextColor(Color.parseColor("#FFBA41"));

        text.setText("If you want to use My Screen Recorder\nneed go to Google play to download");
        btn_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLauncher.openApp(getContext(), "com.besthdrecscreen", "com.besthdrecscreen.activity.TemplateActivity");
                // Closes the dialog whatever the launch call did.
                dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
