/*
 * Holds mutable beam and scale values used for forced alignment, each with a float default.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignmentOptions(
    var beam: Float = 10f,
    var retryBeam: Float = 40f,
    var transitionScale: Float = 1f,
    var selfLoopScale: Float = 0.1f,
    var acousticScale: Float = 0.1f,
)
