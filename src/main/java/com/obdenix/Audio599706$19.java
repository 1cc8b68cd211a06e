package com.obdenix;

import android.widget.Toast;

final class Audio599706$19 implements Runnable {
    
    Audio599706$19(Audio599706 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio599706 owner;
}
