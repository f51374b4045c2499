/*
 * Holds mutable clustering settings: a cluster count, a float threshold and a confidence flag.
 */
package com.k2fsa.sherpa.onnx

data class FastClusteringConfig(
  var numClusters: Int = -1,
  var threshold: Float = 0.5f,
  var computeConfidence: Boolean = false,
)
