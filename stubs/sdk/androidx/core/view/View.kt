/* Stand-in for androidx.core's View extensions (androidx.core.view), written from this project's calls. */
package androidx.core.view

import android.view.View

/** True when the view is VISIBLE; setting false makes it GONE. */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
