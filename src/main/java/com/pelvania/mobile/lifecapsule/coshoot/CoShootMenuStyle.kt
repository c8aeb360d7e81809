package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelvania.mobile.app.ListenBondCoralPrimitives

/** The app's primary colour (the light scheme's primary), as the co-shoot menu names it. */
internal val PelvaniaPrimary: Color = ListenBondCoralPrimitives.themeCoral

/** The icons of the co-shoot overflow menu. */
internal object AppIcons {
    val MoreVert: ImageVector get() = Icons.Filled.MoreVert
    val Save: ImageVector get() = Icons.Filled.Save
    val Settings: ImageVector get() = Icons.Filled.Settings
    val SwapHoriz: ImageVector get() = Icons.Filled.SwapHoriz
}
