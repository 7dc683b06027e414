// Stand-in for the Flutter engine (not served): it only holds the BinaryMessenger that channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Android's FlutterEngine needs a Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
