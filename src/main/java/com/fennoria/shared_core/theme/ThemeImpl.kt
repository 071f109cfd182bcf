package com.fennoria.shared_core.theme

import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme

/** A theme of its own colours (a light one to start with), which its user may change. */
class ThemeImpl : Theme(true, TPColor(0xFFFFFFFF.toInt()), TPColor(0xFF212121.toInt()))
