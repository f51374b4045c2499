/*
 * Immutable result holding a float duration, a list of alignment tiers and a text grid string.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignmentResult(
    val duration: Float,
    val tiers: List<AlignmentTier>,
    val textGrid: String,
) {
  /**
   * Accepts an array of tiers; toList copies it into a new list, so later changes to the array
   * don't reach this result.
   */
  constructor(duration: Float, tiers: Array<AlignmentTier>, textGrid: String) : this(
    duration,
    tiers.toList(),
    textGrid
  )
}
