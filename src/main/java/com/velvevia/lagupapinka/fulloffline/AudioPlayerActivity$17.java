package com.velvevia.lagupapinka.fulloffline;

final class AudioPlayerActivity$17
    implements AudioTrackInfoListener
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(AudioTrackInfo audiotrackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the gathered info.
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info, fields become empty strings rather than null, so the dialog always
        // gets text.
        if (audiotrackinfo != null)
        {
            this$0.infoArtist = audiotrackinfo.artist;
            this$0.infoAlbum = audiotrackinfo.album;
            this$0.infoYear = audiotrackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared here, even when track info is present.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioPlayerActivity.access$5100(this$0);
        // Set before showDialog(2), so the dialog is built with trackInfoLoaded already true.
        this$0.trackInfoLoaded = true;
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
