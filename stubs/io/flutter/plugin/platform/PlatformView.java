// Stand-in for the Flutter engine's platform view interface, with the members this project calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    void dispose();
}
