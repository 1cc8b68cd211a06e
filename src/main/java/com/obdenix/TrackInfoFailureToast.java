/*
 * Closes the owner's getting-track-info progress dialog, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.obdenix;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    
    TrackInfoFailureToast(Audio599706 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio599706.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio599706 owner;
}
