/*
 * Glues recorded MP4 video fragments into one clip of a required length. When no usable video can
 * be written, it instead describes the recording by timestamps and fragment paths alone. Each
 * entry point first narrows the input to fragments that have a known, non-null duration and that
 * follow one another without a gap larger than the configured limit. The merge path parses each
 * file with mp4parser and keeps one video track per file. It then drops the oldest tracks beyond
 * the required length, inserts black filler fragments from MediaCodecEncoder into timestamp gaps
 * and in place of a damaged last fragment, crops the start to a sync sample and writes the result.
 * Tracks are closed once dropped, after writing or when writing fails, and the black bitmap used
 * for fillers is cached on the instance.
 */
package com.jalvibex.library.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.SdkException;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecEncoder;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentMerger {

    private static final String TAG = FragmentMerger.class.getSimpleName();

    /**
     * One video track chosen for merging, together with the fragment path it stands for; synthetic
     * marks black filler tracks, which fillGapsWithBlackFrames skips when measuring gaps.
     */
    private static class FragmentEntry {
        /**
         * For the filler that replaces a damaged last fragment, this is that fragment's path, so
         * timestamp lookups still find it; for gap fillers it is the filler file's own path.
         */
        public String path;
        public boolean synthetic;
        public Track track;

        public FragmentEntry(String path, Track track, boolean synthetic) {
            this.path = path;
            this.track = track;
            this.synthetic = synthetic;
        }
    }

    /**
     * endMs holds the end time of the newest merged fragment. The two-argument form uses 0 and
     * an empty path list.
     */
    private static class MergeResult {
        public Movie movie;
        /**
         * Set by buildMergedMovie to the required time plus the length of any gap fillers added;
         * merge crops the written video down to this length.
         */
        public long durationMs;
        public long endMs;
        public List<String> paths;

        public MergeResult(Movie movie, long durationMs) {
            this(movie, durationMs, 0, new ArrayList<String>());
        }

        public MergeResult(Movie movie, long durationMs, long endMs, List<String> paths) {
            this.movie = movie;
            this.durationMs = durationMs;
            this.endMs = endMs;
            this.paths = paths;
        }
    }

    /**
     * Result of merge or of a timestamp-only recording: the covered time range, the fragment paths
     * in input order, and complete, which is true only when merge wrote a video file.
     */
    public static class RecordingSegment {
        public long startTimestamp;
        public long endTimestamp;
        public List<String> paths;
        public boolean complete;

        public RecordingSegment(long startTimestamp, long endTimestamp, List<String> paths, boolean complete) {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.paths = paths;
            this.complete = complete;
        }

        /**
         * Copies only the time range; paths and complete are not carried over.
         */
        public TimeStamps toTimeStamps() {
            TimeStamps result = new TimeStamps();
            result.start = this.startTimestamp;
            result.end = this.endTimestamp;
            return result;
        }
    }

    /**
     * Lazily built by getBlackBitmap and reused for every filler frame this instance encodes.
     */
    private Bitmap blackBitmap;

    /**
     * A damaged last fragment, or a merge that yields no video track, falls back to buildRecording
     * with complete set to false. Otherwise the merged video is written to destinationPath, and
     * the returned range ends where the newest merged fragment ends. A write failure closes the
     * tracks and rethrows the IOException.
     */
    public RecordingSegment merge(String[] paths, String destinationPath, long requiredMilliseconds, @NonNull CompositeVideoInfo allFragmentInfo, boolean addNoVideoFragments) throws IOException, SdkException {
        String[] validPaths = filterValidFragments(paths, allFragmentInfo);
        Logger.info(TAG, MessageFormat.format("Got {0} video fragments to glue.", validPaths.length), true);

        // Only the fragments after the last playable one are described; no refiltering is needed
        // because validPaths is already filtered.
        if (lastFragmentDamaged(validPaths, allFragmentInfo)) {
            return buildRecording(getFragmentsAfterLastPlayable(validPaths, allFragmentInfo), requiredMilliseconds, allFragmentInfo, false);
        }

        MergeResult mergeResult = buildMergedMovie(validPaths, requiredMilliseconds, allFragmentInfo, addNoVideoFragments);

        Track videoTrack = findVideoTrack(mergeResult.movie);
        // This also covers an empty path list and the case where every file was empty, unreadable
        // or without video.
        if (videoTrack == null) {
            // The warning is skipped when the first fragment is recorded as having no video, since
            // then no video track was expected.
            if (!isMissingTrackAcceptable(videoTrack, validPaths, allFragmentInfo)) {
                Logger.warn(TAG, "No video tracks found in merged movie for paths: " + Arrays.toString(paths));
            }
            return buildRecording(validPaths, requiredMilliseconds, allFragmentInfo, false);
        }

        long videoDurationMs = getTrackDurationMs(videoTrack);

        Movie croppedVideoTrackMovie;
        // Example: required 10000 ms plus a 500 ms gap filler gives 10500; a 12000 ms video then
        // has 1500 ms trimmed from its start, back to the sync sample at or before that point, so
        // the result may stay slightly longer than 10500 ms.
        if (mergeResult.durationMs >= videoDurationMs) {
            croppedVideoTrackMovie = mergeResult.movie;
        } else {
            croppedVideoTrackMovie = cropMovieStart(mergeResult.movie, videoDurationMs - mergeResult.durationMs);
        }

        try {
            writeMovie(croppedVideoTrackMovie, destinationPath);
        } catch (IOException e) {
            closeTracks(croppedVideoTrackMovie);
            throw e;
        }

        // mergeResult.endMs holds the end time of the newest fragment, so the start is that end
        // minus the written length.
        long startTimestamp = mergeResult.endMs - getMovieDurationMs(croppedVideoTrackMovie);

        // Closing comes after the duration above is read from the same track.
        closeTracks(croppedVideoTrackMovie);
        return new RecordingSegment(startTimestamp, mergeResult.endMs, mergeResult.paths, true);
    }

    /**
     * Returns false for empty or all-invalid input and whenever the last valid fragment is not at
     * Critical disk level. Otherwise it walks back: true at the first fragment at a normal level
     * with video, false at the first other fragment that is not Critical. A run that is Critical
     * all the way back, or a single Critical fragment, gives true.
     */
    public static boolean hasPlayableFragmentBeforeCritical(String[] paths, @NonNull CompositeVideoInfo allFragmentInfo) {
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }

        String[] validPaths = filterValidFragments(paths, allFragmentInfo);
        if (validPaths.length == 0) {
            return false;
        }

        if (allFragmentInfo.get(validPaths[validPaths.length-1]).DiskMemoryLevel == DiskMemoryLevel.Critical) {
            for (int i = validPaths.length-2; i >= 0; i--) {
                VideoInfoItem item = allFragmentInfo.get(validPaths[i]);
                if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                    return true;
                }
                else if (item.DiskMemoryLevel != DiskMemoryLevel.Critical) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static boolean lastFragmentDamaged(String[] paths, CompositeVideoInfo allFragmentInfo) {
        // True when the newest fragment's disk level is not normal; false for empty input.
        return !CollectionUtils.isEmpty(paths) &&
                !DiskMemoryLevel.isNormal(allFragmentInfo.get(paths[paths.length-1]).DiskMemoryLevel);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static String[] getFragmentsAfterLastPlayable(String[] paths, CompositeVideoInfo allFragmentInfo) {
        String[] result;

        if (!CollectionUtils.isEmpty(paths)) {
            int i = paths.length;

            for (i = paths.length; i > 0; i--) {
                VideoInfoItem item = allFragmentInfo.get(paths[i-1]);
                if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                    break;
                }
            }

            result = new String[paths.length - i];
            if (result.length > 0) {
                System.arraycopy(paths, i, result, 0, result.length);
            }
        }
        else {
            result = new String[0];
        }

        return result;
    }

    private boolean isMissingTrackAcceptable(Track videoTrack, String[] paths, CompositeVideoInfo allFragmentInfo) {
        // With no video track, the absence is acceptable only when the first path is recorded as
        // having no video; an empty path list is not acceptable. A non-null track is always
        // acceptable.
        if (videoTrack == null) {
            if (paths.length == 0) {
                return false;
            }
            else {
                VideoInfoItem item = allFragmentInfo.get(paths[0]);
                return !item.HasVideo;
            }
        }

        return true;
    }

    /**
     * Closes every track of movie, ignoring close failures so the remaining tracks still get
     * closed.
     */
    private void closeTracks(Movie movie) {
        List<Track> tracks = movie.getTracks();
        for (Track track : tracks) {
            try {
                track.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Builds a timestamp-only recording without merging any files, filtering the paths first;
     * complete is false.
     */
    public RecordingSegment formRecording(String[] paths, long requiredMilliseconds, CompositeVideoInfo allFragmentInfo) {
        return buildRecording(paths, requiredMilliseconds, allFragmentInfo, true);
    }

    /**
     * Takes fragments newest first until their summed DurationMs reaches requiredMilliseconds. It
     * derives the start from the last fragment's end by subtracting the covered duration, capped
     * at the requirement, and the gaps between the chosen fragments.
     */
    private RecordingSegment buildRecording(String[] paths, long requiredMilliseconds, CompositeVideoInfo allFragmentInfo, boolean filterInput) {
        Logger.info(TAG, MessageFormat.format("Form recording without video from {0} fragments.", paths.length), true);

        // filterInput is false when the caller already filtered; the log above counts the paths
        // before any filtering.
        String[] inputPaths = filterInput ? filterValidFragments(paths, allFragmentInfo) : paths;
        if (inputPaths.length == 0) {
            return new RecordingSegment(0, 0, new ArrayList<String>(), false);
        }

        long endTimestamp = allFragmentInfo.get(inputPaths[inputPaths.length-1]).getEndTimestamp();
        long gapsMs = 0;
        List<String> allSorted = new ArrayList<String>();
        long prevItemStartTimeMs = 0;
        long itemDuration = 0;

        // Example: A lasts 4000 ms and ends at 4000; B starts at 5000, lasts 3000 and ends at
        // 8000; 5000 ms is required. B alone gives 3000. Adding A gives 7000 and a 1000 ms gap, so
        // the start is 8000 - 5000 - 1000 = 2000.
        for (int i = inputPaths.length-1; i >= 0; i--) {
            VideoInfoItem item = allFragmentInfo.get(inputPaths[i]);
            itemDuration += item.DurationMs;
            // Prepending keeps allSorted in input order while the loop runs backwards.
            allSorted.add(0, inputPaths[i]);

            if (i != inputPaths.length-1) {
                // Gap between this fragment's end and the start of the fragment after it; the
                // newest fragment has no successor, so it adds none.
                gapsMs += prevItemStartTimeMs - item.getEndTimestamp();
            }

            prevItemStartTimeMs = item.TimestampMs;

            if (itemDuration >= requiredMilliseconds) {
                break;
            }
        }

        long startTimestamp = endTimestamp - Math.min(itemDuration, requiredMilliseconds) - gapsMs;

        return new RecordingSegment(startTimestamp, endTimestamp, allSorted, false);
    }

    @NonNull
    private static String[] filterValidFragments(String[] paths, CompositeVideoInfo allFragmentInfo) {
        List<String> validInputs = new ArrayList<String>();
        for (String path : paths) {
            if (allFragmentInfo.containsKey(path)) {
                if (allFragmentInfo.get(path).DurationMs != null) {
                    validInputs.add(path);
                }
                else {
                    Logger.warn(TAG, "Video fragment with null Duration: [" + path + "]");
                }
            }
        }

        return trimToContinuousRun(validInputs.toArray(new String[validInputs.size()]), allFragmentInfo);
    }

    // Keeps only the trailing fragments that follow each other without a gap above the configured limit.
    private static String[] trimToContinuousRun(String[] paths, CompositeVideoInfo fragmentInfo) {
        // Fewer than two paths cannot contain a gap.
        if (paths.length < 2) {
            return paths;
        }

        VideoInfoItem lastItem = fragmentInfo.get(paths[paths.length-1]);

        // Compares each fragment's end with the start of the one after it; the first gap over the
        // limit drops that fragment and all older ones. With a 2 s limit, an end at 10000 ms
        // followed by a start at 13000 ms is a 3000 ms gap, so only the later fragments remain.
        for (int i = paths.length - 2; i >= 0; i--) {
            VideoInfoItem item = fragmentInfo.get(paths[i]);
            long delta = JalvibexCore.getInstance().getSettings().getMaxFragmentGapSeconds() * 1000L;
            if (lastItem.TimestampMs - item.getEndTimestamp() > delta) {
                paths = Arrays.copyOfRange(paths, i + 1, paths.length);
                break;
            }

            lastItem = item;
        }

        return paths;
    }

    /**
     * Returns a movie holding only the video track, cropped to begin at the last sync sample
     * starting at or before millisecondsToTrim. With no such sample the track is used uncropped.
     * Returns null if the movie has no video track.
     */
    private Movie cropMovieStart(Movie movie, long millisecondsToTrim) throws IOException {
          Track videoTrack = findVideoTrack(movie);
          if (videoTrack == null) {
            return null;
        }

        // Cutting at a sync sample rather than at the exact sample keeps the output starting on a
        // frame that decodes on its own, at the cost of keeping a little extra time.
        long cutstart = findSyncSampleBefore(videoTrack, millisecondsToTrim);
        if (cutstart >= 0) {
            long[] sampleDurations = videoTrack.getSampleDurations();
            videoTrack = new CroppedTrack(videoTrack, cutstart, sampleDurations.length);
        }

        Movie m = new Movie();
        m.addTrack(videoTrack);
        return m;
     }

    /**
     * Builds one movie from the newest video tracks that cover requiredTimeMs, with black fillers
     * where needed. With no paths it returns an empty movie whose duration is requiredTimeMs.
     */
    private MergeResult buildMergedMovie(String[] paths, long requiredTimeMs, CompositeVideoInfo allFragmentInfo, boolean addSyntheticIfRecordingTopErrorLike) throws IOException {
        MergeResult result;

        if (paths.length == 0) {
            result = new MergeResult(new Movie(), requiredTimeMs);
        }
        else {
            List<Movie> movies = new ArrayList<Movie>();
            boolean errorFound = false;

            // movies stays index-aligned with paths by holding null for empty or unparsable files,
            // so paths[i] names the source of movies.get(i) below.
            for (int i = 0; i < paths.length; i++) {
                File f = new File(paths[i]);
                // File.length() is also 0 for a missing file, so both cases are skipped without
                // parsing.
                if (f.length() == 0) {
                    Logger.info(TAG, "File with path [" + paths[i] + "] does not exist or has zero length.", true);
                    movies.add(null);
                } else {
                    try {
                        movies.add(MovieCreator.build(paths[i]));
                    } catch (Exception e) {
                        Logger.warn(TAG, "Incorrect movie with path [" + paths[i] + "]");
                        movies.add(null);
                        // Only a parse failure of the newest file counts as an error that a
                        // synthetic black fragment may replace; an empty newest file does not set
                        // it.
                        if (i == paths.length - 1) {
                            errorFound = true;
                        }
                    }
                }
            }

            List<FragmentEntry> tracks = new ArrayList(movies.size());
            for (int i = 0; i < movies.size(); i++) {
                boolean alreadyFound = false;
                if (movies.get(i) == null) {
                    continue;
                }

                // Only the first video track of a file is used; a second one is logged and the
                // file's remaining tracks are ignored.
                for (Track track : movies.get(i).getTracks()) {
                    if (track.getHandler().equals("vide")) {
                        if (alreadyFound) {
                            Logger.warn(TAG, "Found more than 1 track in movie with path [" + paths[i] + "]");
                            break;
                        }

                        tracks.add(new FragmentEntry(paths[i], track, false));
                        alreadyFound = true;
                    }
                }

                // A file with no video track is not merged; the video track of the others closes
                // its file with the merged movie.
                if (!alreadyFound) {
                    closeTracks(movies.get(i));
                }
            }

            boolean lastFragmentHasSynthetic = false;
            // Requires the caller's flag and more than one path. The filler lasts as long as the
            // damaged fragment's recorded DurationMs and is appended after the parsed tracks.
            if (addSyntheticIfRecordingTopErrorLike && errorFound && paths.length > 1) {
                String fragmentPath = paths[paths.length-1];
                lastFragmentHasSynthetic = addBlackFrameFragment(tracks, allFragmentInfo, fragmentPath, allFragmentInfo.get(fragmentPath).DurationMs);
            }

            tracks = trimToDuration(tracks, requiredTimeMs);
            // resultPaths is taken before gap fillers are inserted, so it lists only fragment
            // paths, including a damaged last fragment replaced by a black filler.
            List<String> resultPaths = toPaths(tracks);
            // Filler index 0 is taken by the damaged-fragment filler when one was added, so gap
            // fillers then start at 1.
            long durationMs = fillGapsWithBlackFrames(tracks, allFragmentInfo, requiredTimeMs, lastFragmentHasSynthetic ? 1 : 0) ;

            Movie resultMovie = new Movie();
            if (tracks.size() > 0) {
                // All kept tracks, fillers included, go into one MergedTrack in list order.
                resultMovie.addTrack(new MergedTrack(toTrackArray(tracks)));
                FragmentEntry lastTrack = tracks.get(tracks.size() - 1);

                long endMs;
                if (allFragmentInfo == null) {
                    endMs = 0;
                } else {
                    // The end is the last entry's recorded start plus its actual track length; for
                    // a synthetic last entry the recorded start is that of the damaged fragment it
                    // replaces.
                    long lastItemTimestamp = allFragmentInfo.get(lastTrack.path).TimestampMs;
                    endMs = lastItemTimestamp + getTrackDurationMs(lastTrack.track);
                }

                result = new MergeResult(resultMovie, durationMs, endMs, resultPaths);
            }
            else {
                // With nothing left to merge, the movie has no tracks, endMs is 0 and the path
                // list is empty, which merge treats as a missing video track.
                result = new MergeResult(resultMovie, durationMs);
            }
        }

        return result;
    }

    private Track[] toTrackArray(List<FragmentEntry> entries) {
        Track[] result = new Track[entries.size()];
        for (int i = 0; i < entries.size(); ++i) {
            result[i] = entries.get(i).track;
        }
        return result;
    }

    private List<String> toPaths(List<FragmentEntry> entries) {
        List<String> result = new ArrayList<String>(entries.size());
        for (int i = 0; i < entries.size(); ++i) {
            result.add(entries.get(i).path);
        }
        return result;
    }

    /**
     * Encodes one black frame into filler file index 0 and finishes the encoder with
     * missedDurationMs in microseconds. It then parses that file and appends its video track as a
     * synthetic entry for path. Returns false, adding nothing, for a non-positive duration or on
     * any failure.
     */
    private boolean addBlackFrameFragment(List<FragmentEntry> tracks, CompositeVideoInfo allFragmentInfo, String path, long missedDurationMs) {
        if (missedDurationMs <= 0) {
            return false;
        }

        boolean result;

        RecordingConfig recordingConfig = JalvibexCore.getInstance().getRecordingConfig();
        try {
            String blackFramePath = JalvibexCore.getInstance().getFragmentStore().getFillerFragmentPath(recordingConfig.getOutputDirectory(), 0);
            FileHelper.prepareFile(blackFramePath);
            MediaCodecEncoder filler = null;
            long missedDurationUs = 0;

            try {
                int stride = allFragmentInfo.getPixelStride();
                // Bytes in one raw frame: width times height times pixel stride; the row size
                // passed to init is width times stride, so 640x480 at stride 4 gives 2560-byte
                // rows and 1228800 bytes.
                int uncompressedFrameSize = recordingConfig.getVideoSize().getWidth() * stride * recordingConfig.getVideoSize().getHeight();
                filler = new MediaCodecEncoder();
                filler.init(recordingConfig, stride * recordingConfig.getVideoSize().getWidth(), uncompressedFrameSize, allFragmentInfo.getPixelStride());
                filler.setOutputPath(blackFramePath);

                Bitmap bitmap = getBlackBitmap(recordingConfig, allFragmentInfo.getPixelStride());
                ByteBuffer frame = ByteBuffer.allocateDirect(uncompressedFrameSize);
                bitmap.copyPixelsToBuffer(frame);
                // Set before encoding so finish gets the full length; if an earlier step throws,
                // finish still runs with 0.
                missedDurationUs = 1000 * missedDurationMs;
                filler.encodeFrame(frame, 0);

                Logger.info(TAG, MessageFormat.format("Added black screen fragment with duration {0} ms instead of damaged fragment.", missedDurationUs / 1000), true);
            } finally {
                // finish runs in finally so the encoder is ended even when setup or encoding
                // fails.
                if (filler != null) {
                    filler.finish(missedDurationUs);
                }
            }

            Movie blackFrameMovie = MovieCreator.build(blackFramePath);
            Track blackFrameTrack = findVideoTrack(blackFrameMovie);
            tracks.add(new FragmentEntry(path, blackFrameTrack, true));
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "Couldn't add frames instead of damaged fragment.", e);
            result = false;
        }
        return result;
    }

    /**
     * Walks the entries in order. Between two consecutive non-synthetic entries whose recorded
     * times are more than one frame interval apart, it inserts a black filler fragment spanning
     * the gap. Returns durationMs plus the milliseconds of filler added; filler files use
     * increasing indices from initialBlackFrameIndex.
     */
    private long fillGapsWithBlackFrames(List<FragmentEntry> tracks, CompositeVideoInfo allFragmentInfo, long durationMs, int initialBlackFrameIndex) throws IOException {
        RecordingConfig recordingConfig = JalvibexCore.getInstance().getRecordingConfig();
        long frameIntervalUs = recordingConfig.getFrameInterval(TimeUnit.MICROSECONDS);
        FragmentEntry trackPrev = null;
        long diff;

        int blackFrameIndex = initialBlackFrameIndex;

        int i = 0;
        while (i < tracks.size()) {
            FragmentEntry track = tracks.get(i);

            // Missing and synthetic entries are skipped and do not replace the previous track
            if (track == null || track.synthetic) {
                i++;
                continue;
            }

            // Gaps are measured from recorded timestamps, not track lengths, and are converted to
            // microseconds to compare with the frame interval.
            if (trackPrev != null && allFragmentInfo != null) {
                VideoInfoItem itemPrev = allFragmentInfo.get(trackPrev.path);
                if (itemPrev.DurationMs != null) {
                    long trackPrevEnd = 1000L * itemPrev.getEndTimestamp();

                    VideoInfoItem item = allFragmentInfo.get(track.path);
                    long trackStartMs = item.TimestampMs;

                    try {
                        long trackStart = trackStartMs * 1000L;

                        diff = trackStart - trackPrevEnd; // the gap between tracks in microseconds
                        // Example: with a 33333 µs frame interval, a fragment ending at 10000 ms
                        // followed by one starting at 10500 ms gives a 500000 µs gap, so a 500 ms
                        // filler is inserted.
                        if (diff > frameIntervalUs) {
                            String fragmentLocation = JalvibexCore.getInstance().getFragmentStore().getFillerFragmentPath(recordingConfig.getOutputDirectory(), blackFrameIndex);
                            FileHelper.prepareFile(fragmentLocation);

                            MediaCodecEncoder filler = null;
                            long durationUsAdded = 0;

                            try {
                                int stride = allFragmentInfo.getPixelStride();
                                int uncompressedFrameSize = recordingConfig.getVideoSize().getWidth() * stride * recordingConfig.getVideoSize().getHeight();

                                filler = new MediaCodecEncoder();
                                filler.init(recordingConfig, stride * recordingConfig.getVideoSize().getWidth(), uncompressedFrameSize, allFragmentInfo.getPixelStride());
                                filler.setOutputPath(fragmentLocation);

                                Bitmap bitmap = getBlackBitmap(recordingConfig, allFragmentInfo.getPixelStride());

                                ByteBuffer frame = ByteBuffer.allocateDirect(uncompressedFrameSize);
                                bitmap.copyPixelsToBuffer(frame);

                                durationUsAdded = diff;
                                filler.encodeFrame(frame, 0);

                                Logger.info(TAG, MessageFormat.format("Added black screen fragment with duration {0} ms", durationUsAdded / 1000), true);
                            } finally {
                                if (filler != null) {
                                    filler.finish(durationUsAdded);
                                }
                            }

                            Movie fillerMovie = MovieCreator.build(fragmentLocation);
                            Track fillerTrack = findVideoTrack(fillerMovie);

                            // The filler goes before the current entry, pushing it to i + 1. This
                            // increment and the one at the loop end step past both, so the current
                            // entry becomes trackPrev and is not visited again.
                            tracks.add(i, new FragmentEntry(fragmentLocation, fillerTrack, true));
                            durationMs += durationUsAdded / 1000;
                            blackFrameIndex++;
                            i++;
                        }
                    } catch (Exception e) {
                        // A failed filler is logged and the gap is left as it is; the loop
                        // continues with the next entry.
                        Logger.error(TAG, "Couldn't add frames to the end of [" + track.path + "]", e);
                    }
                }
            }

            trackPrev = track;
            i++;
        }

        return durationMs;
    }

    /**
     * Keeps the newest entries whose track lengths sum to at least requiredTimeMs and closes the
     * older ones. With lengths 4000, 3000 and 5000 ms and 7000 required, the sum reaches 8000 at
     * the second entry, so the first is dropped. If the sum never reaches the requirement, all
     * entries are kept. The result is a subList view, so later inserts go into the backing list.
     */
    private List<FragmentEntry> trimToDuration(List<FragmentEntry> tracks, long requiredTimeMs) {
        long totalTime = 0;
        for (int i = tracks.size() - 1; i >= 0; i--) {
            totalTime += getTrackDurationMs(tracks.get(i).track);
            if (totalTime >= requiredTimeMs) {
                // The older entries are not merged, so their files are closed here.
                for (FragmentEntry dropped : tracks.subList(0, i)) {
                    try {
                        dropped.track.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                tracks = tracks.subList(i, tracks.size());
                break;
            }
        }

        return tracks;
    }

    /**
     * Returns the 0-based index of the last sync sample starting at or before after milliseconds,
     * or -1 if none does; MP4 sync sample numbers are 1-based, hence k - 1. Example: with 33 ms
     * samples and sync samples at 0 and 30, after = 1500 stops when sample 46 starts at 1518 ms
     * and returns 30, which starts at 990 ms.
     */
    private long findSyncSampleBefore(Track videoTrack, long after) {
        long[] sampleDurations = videoTrack.getSampleDurations();
        long[] syncSamples = videoTrack.getSyncSamples();
        long sampleNumber = 0;
        HashSet<Long> deltaKeys = new HashSet<Long>();
        for (long k : syncSamples) {
            deltaKeys.add(k-1);
        }
        double time = 0;
        long syncSample = -1;
        while (sampleNumber < sampleDurations.length && !(time > after)) {
            if (deltaKeys.contains(sampleNumber)) {
                syncSample = sampleNumber;
            }
            time += toSeconds(sampleDurations[(int) sampleNumber], videoTrack) * 1000;
            sampleNumber++;
        }

        return syncSample;
    }

    /**
     * Returns the first track whose handler is "vide", or null.
     */
    private Track findVideoTrack(Movie movie) {
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                return track;
            }
        }

        return null;
    }

    private double toSeconds(long duration, Track track) {
        return duration / ((double)track.getTrackMetaData().getTimescale());
    }

    /**
     * With useEdits and at least one edit, the first edit's segment duration is scaled by 1000.
     * Otherwise the track duration is divided by its timescale, so 90000 units at a 90000
     * timescale give 1000 ms.
     */
    private long getTrackDurationMs(Track track, boolean useEdits) {
        long result;
        
        if (useEdits && !CollectionUtils.isEmpty(track.getEdits())) {
            result = Math.round(track.getEdits().get(0).getSegmentDuration() * 1000);
        }
        else {
            result = Math.round(((double)track.getDuration()) / track.getTrackMetaData().getTimescale() * 1000);
        }

        return result;
    }

    private long getTrackDurationMs(Track track) {
        return getTrackDurationMs(track, false);
    }

    /**
     * Length of the movie's first video track, or 0 if it has none.
     */
    private long getMovieDurationMs(Movie movie) {
        Track videoTrack = findVideoTrack(movie);
        return videoTrack == null ? 0 : getTrackDurationMs(videoTrack);
    }

    /**
     * Builds the MP4 container with DefaultMp4Builder and writes it through a file channel that is
     * closed even when writing fails.
     */
    private void writeMovie(Movie movie, String destination) throws IOException {
         FileHelper.prepareDestination(destination);

        BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(movie);
        FileChannel fc = null;
        try {
            fc = new RandomAccessFile(destination, "rw").getChannel();
            out.writeContainer(fc);
        }
        finally {
            if (fc != null) {
                fc.close();
            }
        }
    }

    /**
     * Created on first use at the configured video size, with ARGB_8888 for a pixel stride of 4
     * and RGB_565 otherwise, then painted black. Later calls return the same bitmap whatever
     * arguments they pass.
     */
    private Bitmap getBlackBitmap(RecordingConfig rc, int stride) {
        if (blackBitmap == null) {
            Bitmap.Config bitmapConfig = stride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            blackBitmap = Bitmap.createBitmap(rc.getVideoSize().getWidth(), rc.getVideoSize().getHeight(), bitmapConfig);
            Canvas canvas = new Canvas(blackBitmap);
            Paint paint = new Paint();

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, blackBitmap.getWidth(), blackBitmap.getHeight(), paint);
        }
        return blackBitmap;
    }
}
