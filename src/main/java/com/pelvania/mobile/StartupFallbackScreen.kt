/*
 * Shows a full-screen fallback when startup fails. A centered column holds a message and a button
 * over the theme background.
 */
package com.pelvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun StartupFallbackScreen(activity: MainActivity) {
    // The background is applied before the system-bar padding, so it fills behind the bars. The
    // content is inset past the status and navigation bars and then by the xl6 spacing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(ListenBondSpacing.xl6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "聆伴暂时没有启动成功",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        // Click handling goes to an ActivityRecreator built from the given activity.
        Button(onClick = ActivityRecreator(activity), content = ComposableSingletons.`lambda-1`)
    }
}
