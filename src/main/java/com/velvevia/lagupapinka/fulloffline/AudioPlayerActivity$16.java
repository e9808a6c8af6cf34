package com.velvevia.lagupapinka.fulloffline;

final class AudioPlayerActivity$16
    implements ImageLoader.Listener
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadedImage loadedimage)
    {
        // Passes both the item this listener was created for and the decoded image to the
        // activity.
        AudioPlayerActivity.access$3300(this$0, val$item, loadedimage);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For error codes -3 and -1 only, the failing source is recorded on the activity; other
        // codes change nothing.
        if (i == -3 || i == -1)
        {
            this$0.failedImageSource = s;
        }
    }

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
