/*
 * Dialog that shows the popup layout, keeps its triangle view, and hides the delete and move
 * buttons when hideActions is set; that flag is read only once, in onCreate.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import mobi.alriro.mymovietext.R;

public class PopupDialog extends Dialog {

    private View triangleView;
    private boolean hideActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup);

        triangleView = findViewById(R.id.popup_triangle);

        if (hideActions) {
            findViewById(R.id.btn_del).setVisibility(View.GONE);
            findViewById(R.id.btn_move).setVisibility(View.GONE);
        }
    }

    protected PopupDialog(Context context) {
        super(context);
    }

}
