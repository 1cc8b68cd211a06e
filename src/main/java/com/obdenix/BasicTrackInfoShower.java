/*
 * Closes the owner's getting-track-info dialog, clears its pending task and item, then fills its
 * track-info fields with only the item's title and description, blanks the others, and shows the
 * track-info dialog.
 */
package com.obdenix;

/**
 * Shows the track-info dialog with only the item's title and description. All other track-info
 * fields are empty.
 */
final class BasicTrackInfoShower implements Runnable {
    
    BasicTrackInfoShower(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio599706.DIALOG_GETTING_TRACK_INFO);
        // Clearing the pending task and item marks the fetch as finished.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Starts the newly shown info at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio599706.DIALOG_TRACK_INFO);
    }

    final Audio599706 owner;
    final AudioItem item;
}
