// Stand-in for the iPlayer library (com.android.iplayer), which no reachable registry serves.
package com.android.iplayer.widget;

import com.android.iplayer.controller.VideoController;

public class WidgetFactory {

    /** Android's MediaController already holds the default controls: there is nothing to add. */
    public static void bindDefaultControls(VideoController controller) {
    }
}
