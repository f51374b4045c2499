/*
 * Groups a model directory, lexicon string, alignment options and debug flag; each instance gets
 * its own default ForcedAlignmentOptions object.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignerConfig(
    var modelDir: String = "",
    var lexicon: String = "",
    var options: ForcedAlignmentOptions = ForcedAlignmentOptions(),
    var debug: Boolean = false,
)
