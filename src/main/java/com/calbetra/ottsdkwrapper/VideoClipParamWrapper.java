package com.calbetra.ottsdkwrapper;

/**
 * The extras that name a short clip: clip_from, clip_id, clip_definition and clip_duration.
 * Two wrappers with the same values are equal, so a new one finds the clip kept for another.
 */
public class VideoClipParamWrapper {
    private final String mClipFrom;
    private final String mClipId;
    private final String mDefinition;
    private final String mDuration;

    public VideoClipParamWrapper(String clipFrom, String clipId, String definition, String duration) {
        mClipFrom = clipFrom;
        mClipId = clipId;
        mDefinition = definition;
        mDuration = duration;
    }

    // the clip's id; its md5 names the cache file
    public String getKey() {
        return mClipFrom + "_" + mClipId + "_" + mDefinition + "_" + mDuration;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoClipParamWrapper && getKey().equals(((VideoClipParamWrapper) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
