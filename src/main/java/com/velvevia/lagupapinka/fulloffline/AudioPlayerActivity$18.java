package com.velvevia.lagupapinka.fulloffline;

final class AudioPlayerActivity$18
    implements Runnable
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fallback with no track info: same flow as AudioPlayerActivity$17, with every metadata
        // field empty.
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, unlike in AudioPlayerActivity$17,
        // where it runs after.
        AudioPlayerActivity.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioPlayerActivity.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
