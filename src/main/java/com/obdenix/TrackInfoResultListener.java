/*
 * Takes the result of one track-info lookup, copies it into the owner's fields along with the
 * item's own title and description, and then shows the track-info dialog, so every field is set
 * before the dialog opens.
 */
package com.obdenix;

/**
 * Fills the owner's track-info fields from the lookup result, then swaps the progress dialog for the track-info
 * dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    
    TrackInfoResultListener(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(Audio599706.DIALOG_GETTING_TRACK_INFO);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(Audio599706.DIALOG_TRACK_INFO);
    }

    final Audio599706 owner;
    final AudioItem item;
}
