// Stand-in for the Flutter engine's activity, which can't be had here: a plain Activity in place
// of the one that would run and show the Dart UI.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
