package com.velvevia.lagupapinka.fulloffline;

import android.widget.Toast;

final class AudioPlayerActivity$19
    implements Runnable
{

    final AudioPlayerActivity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioPlayerActivity$19(AudioPlayerActivity activity)
    {
        this$0 = activity;
    }
}
