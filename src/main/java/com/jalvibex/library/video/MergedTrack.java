package com.jalvibex.library.video;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;

/**
 * One track that plays the given tracks one after another, as isoparser's AppendTrack does. The
 * tracks come from the same encoder settings, so they share their sample description.
 */
class MergedTrack extends AppendTrack {

    MergedTrack(Track[] tracks) throws IOException {
        super(tracks);
    }
}
