// Stand-in for the app engine's web view, which the engine hands to each module: it carries the host activity.
package com.uzmap.pkg.uzcore

import android.app.Activity

class UZWebView(val activity: Activity)
