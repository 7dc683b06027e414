// Stand-in for the Flutter embedding's FlutterActivity (not served): an Activity that makes its engine
// in onCreate and hands it to configureFlutterEngine. No Dart VM runs; the Dart side talks to the engine's
// BinaryMessenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * This has an empty body here; Flutter's own default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
