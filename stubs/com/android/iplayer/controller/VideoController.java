// Stand-in for the iPlayer library (com.android.iplayer), which no reachable registry serves.
package com.android.iplayer.controller;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/** The player's controls: Android's own MediaController, shown when the player is tapped. */
public class VideoController extends MediaController {

    public VideoController(Context context) {
        super(context);
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        view.setOnClickListener(v -> show());
    }
}
