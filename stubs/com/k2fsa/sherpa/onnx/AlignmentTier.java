// Stand-in for sherpa-onnx's AlignmentTier (its JNI library is not served): only the type that
// ForcedAlignmentResult.kt names; nothing in the app reads its members.
package com.k2fsa.sherpa.onnx;

public class AlignmentTier {
}
