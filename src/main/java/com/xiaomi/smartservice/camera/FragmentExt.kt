package com.xiaomi.smartservice.camera

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity hosting the fragment, or null once it is detached (capture callbacks may still run
 * then).
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
