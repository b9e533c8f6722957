/*
 * AlertDialog showing the loading layout with a message fixed at construction.
 */
package com.obsavel.videoeditor.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;

public class LoadingDialog extends AlertDialog {

    private TextView messageView;
    private String message;

    /**
     * Protected, so only this package or subclasses can create one.
     */
    protected LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message view exists only once the layout is set here.
        setContentView(R.layout.view_tips_loading);
        messageView=(TextView)this.findViewById(R.id.tips_loading_msg);
        messageView.setText(message);
    }
}
