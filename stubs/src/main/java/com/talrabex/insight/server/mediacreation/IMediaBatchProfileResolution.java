package com.talrabex.insight.server.mediacreation;

/**
 * Stand-in for the legacy Insight server library's media resolution profile: the length in pixels
 * of the longer side of a media's derivative at each resolution level 0..8 (urlSize0 to
 * urlSize8). Each level doubles the one before it.
 */
public interface IMediaBatchProfileResolution {

    int[] PIXEL_SIZES = {96, 192, 384, 768, 1536, 3072, 6144, 12288, 24576};
}
