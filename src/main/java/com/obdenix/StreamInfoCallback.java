package com.obdenix;

/**
 * Callback bound to one item. It forwards metadata to the owner together with that item.
 */
final class StreamInfoCallback implements MetadataFetchTask.Callback {
    
    StreamInfoCallback(Audio599706 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        this.owner.showTrackInfo(this.item, metaData);
    }

    @Override
    public final void onResponse(String url, int statusCode) {
        // Only a page that was not fetched or is not a status page keeps the url on the owner.
        if (statusCode == StreamMetadataTask.NOT_A_STATUS_PAGE
                || statusCode == StreamMetadataTask.PAGE_NOT_FETCHED) {
            this.owner.lastBadUrl = url;
        }
    }

    final Audio599706 owner;
    final AudioItem item;
}
