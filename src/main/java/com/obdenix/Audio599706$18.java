package com.obdenix;

/**
 * Shows dialog 2 with only the item's title and description. All other track-info fields are
 * empty.
 */
final class Audio599706$18 implements Runnable {
    
    Audio599706$18(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // The chained assignments leave artist, album, year and shoutcast holding the same empty
        // string.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = this.owner.trackInfoArtist;
        this.owner.trackInfoYear = this.owner.trackInfoArtist;
        this.owner.trackInfoShoutcast = this.owner.trackInfoArtist;
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio599706 owner;
    final AudioItem item;
}
