package com.obdenix;

/**
 * Fills the owner's track-info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio599706$17 implements TrackInfoListener {
    
    Audio599706$17(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = this.owner.trackInfoArtist;
            this.owner.trackInfoYear = this.owner.trackInfoAlbum;
        }
        // The shoutcast field is always cleared here, whatever the result.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // All fields are assigned before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }

    final Audio599706 owner;
    final AudioItem item;
}
