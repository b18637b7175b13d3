package com.xiaomi.smartservice.camera.utils
