package com.obdenix;

/**
 * Callback bound to one item. It forwards metadata to the owner together with that item.
 */
final class Audio599706$16 implements MetadataFetchTask.Callback {
    
    Audio599706$16(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        this.owner.showTrackInfo(this.item, metaData);
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // Only statuses -3 and -1 keep the returned html on the owner. Other statuses are ignored.
        switch (statusCode) {
        case -3:
        case -1: {
            this.owner.lastHtml = html;
            break;
        }
        }
    }

    final Audio599706 owner;
    final AudioItem item;
}
