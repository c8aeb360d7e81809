/*
 * Renders design-time Compose previews of the app's shared components and color scheme inside
 * ListenBondTheme. HomeLightPreview builds a sample screen from fixed literals: a nurture canvas,
 * a transparent Scaffold with a top bar, and a column of a lexicon card, a card with a header and
 * buttons, an island graph and a wake button. RockTeaMaterial3PalettePreview hands off to an
 * internal content function. That function reads the ambient MaterialTheme color scheme and lays
 * out six container and on-color pairs as swatches. Every callback is an empty lambda, and no
 * state is shared between the previews.
 */
package com.pelvania.mobile.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The 360×740 dp frame fixes the preview to one phone-sized viewport, so the column content can be
 * clipped at the bottom.
 */
@Preview(
    name = "Light nurture canvas with top bar",
    showBackground = true,
    widthDp = 360,
    heightDp = 740,
)
@Composable
fun HomeLightPreview() {
    // The theme wraps the canvas, so the canvas and everything inside it resolve colors and
    // typography from ListenBondTheme rather than the Material defaults.
    com.pelvania.mobile.app.ListenBondTheme {
        // The canvas fills the whole preview frame and takes the Scaffold as its content lambda.
        RockTeaNurtureCanvas(modifier = Modifier.fillMaxSize()) {
            // The transparent containerColor lets the canvas behind the Scaffold show through.
            // statusBarsPadding keeps the top bar clear of the status bar inset.
            Scaffold(
                modifier = Modifier.statusBarsPadding(),
                topBar = {
                    ListenTopBar(
                        title = "岩茶 · 听语羁绊",
                        subtitle = "离线善念，向小而生",
                        onOpenProfile = {},
                    )
                },
                containerColor = Color.Transparent,
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // All four fields are fixed literals, so this card renders the same text on
                    // every preview run.
                    ListenLexiconCard(
                        modifier = Modifier.fillMaxWidth(),
                        term = "听语羁绊",
                        meaning = "在没灯火只有一瓣月牙的房里，耐心等待轻轻的呼吸，像岩茶慢慢舒展一样。",
                        memoryLine = "对阿禾，你像岩茶，慢慢变美可爱。",
                        origin = "典藏计划 · A-01",
                    )
                    // The card only receives a content lambda, so inner spacing comes from the
                    // Column below with its 20 dp padding.
                    ListenCard(
                        modifier = Modifier.fillMaxWidth(),
                        shadowTone = RockTeaInk,
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            ListenSectionHeader(kicker = "核心流", title = "本地善念样张", badge = "Room / WorkManager")
                            Text(
                                text = "去中心化本地小体：记录在设备内，节点入网后自动异步同步，断网可继续念录与典藏。",
                                style = MaterialTheme.typography.bodySmall,
                                color = RockTeaMutedInk,
                            )
                            // This button keeps the default primary and modifier values, while the
                            // next one sets primary to false and fills the width, so both variants
                            // render together.
                            ListenButton(text = "小体小念，将随羁绊入网生长") { }
                            ListenButton(primary = false, modifier = Modifier.fillMaxWidth(), text = "完善个人羁绊") { }
                        }
                    }
                    // This header sits directly in the outer column, outside any card, so only the
                    // 16 dp column spacing separates it from its neighbours. The graph below gets
                    // sampleFacts(), a fineRatio of 0.6 and isOfflineEnglish set to true.
                    ListenSectionHeader(kicker = "羁绊之岛", title = "跨代碎片系统预览", badge = "碎片唤醒")
                    // The callbacks are no-ops, so focusing a fragment does nothing in this
                    // preview.
                    ListenIslandFateGraph(
                        modifier = Modifier.fillMaxWidth(),
                        facts = sampleFacts(),
                        fineRatio = 0.6f,
                        isOfflineEnglish = true,
                        onFragmentFocus = {},
                    )
                    // onWake is empty, so pressing the button in the preview triggers nothing.
                    WakeFragmentButton(onWake = {})
                }
            }
        }
    }
}

/**
 * The frame here is 600 dp tall, shorter than the 740 dp home frame.
 */
@Preview(
    name = "Rock-tea Material 3 palette",
    showBackground = true,
    widthDp = 360,
    heightDp = 600,
)
@Composable
fun RockTeaMaterial3PalettePreview() {
    // Wrapping the content in the theme makes the colorScheme read inside it come from
    // ListenBondTheme.
    com.pelvania.mobile.app.ListenBondTheme {
        // The content lives in an internal function, so other code in the module can compose it
        // under a theme of its choosing.
        RockTeaMaterial3PalettePreviewContent()
    }
}

@Composable
internal fun RockTeaMaterial3PalettePreviewContent() {
    // The scheme is read once per composition, and every swatch and surface color below comes from
    // this value.
    val colorScheme = MaterialTheme.colorScheme
    // Each role pairs a container color with its matching "on" color, so every swatch shows text
    // in the on color over its container.
    val roles = listOf(
        PaletteRole("Primary", colorScheme.primary, colorScheme.onPrimary),
        PaletteRole("Primary container", colorScheme.primaryContainer, colorScheme.onPrimaryContainer),
        PaletteRole("Secondary", colorScheme.secondary, colorScheme.onSecondary),
        PaletteRole("Secondary container", colorScheme.secondaryContainer, colorScheme.onSecondaryContainer),
        PaletteRole("Tertiary", colorScheme.tertiary, colorScheme.onTertiary),
        PaletteRole("Tertiary container", colorScheme.tertiaryContainer, colorScheme.onTertiaryContainer),
    )
    // Text without an explicit color inherits onBackground from this Surface's contentColor.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colorScheme.background,
        contentColor = colorScheme.onBackground,
    ) {
        // The LazyColumn lets the palette card scroll if it grows taller than the 600 dp preview
        // height.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header is its own lazy item, separated from the card by the 16 dp item spacing.
            item {
                ListenSectionHeader(
                    kicker = "Rock-tea palette",
                    title = "岩茶 Material 3 mapping",
                    badge = "tokens",
                )
            }
            // The whole card is one lazy item, so all six swatches are composed together and
            // scroll as a single block.
            item {
                // contentColor set to onSurface is what colors the title Text below, which sets no
                // color of its own.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = colorScheme.surfaceContainerHighest,
                    contentColor = colorScheme.onSurface,
                    border = BorderStroke(1.dp, colorScheme.outlineVariant),
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // SemiBold replaces the weight from titleLarge, and the rest of that style
                        // is kept.
                        Text(
                            text = "灵典般听护 · Rock tea lexicon",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The explicit onSurfaceVariant overrides the card's onSurface content
                        // color for this line only.
                        Text(
                            text = "深咖背景、奶油正文、金糜强调、湿苔辅色与青铜色阶一一对齐。",
                            style = MaterialTheme.typography.bodySmall,
                            color = colorScheme.onSurfaceVariant,
                        )
                        // Swatches appear in list order, from Primary down to Tertiary container,
                        // each filling the card width with 12 dp between them.
                        roles.forEach { role ->
                            PaletteRoleSwatch(role, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier is applied first and the fixed height is chained after it, so every swatch
 * ends up 68 dp tall.
 */
@Composable
private fun PaletteRoleSwatch(role: PaletteRole, modifier: Modifier = Modifier) {
    // The fixed 68.dp height together with SpaceBetween pins the label to the top edge and the
    // caption to the bottom edge.
    Surface(
        modifier = modifier.height(68.dp),
        shape = MaterialTheme.shapes.medium,
        color = role.container,
        contentColor = role.content,
    ) {
        // The 10 dp padding on each side leaves 68 − 2 × 10 = 48 dp of height for the two text
        // lines.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The label takes no color, so it renders in role.content from the enclosing Surface.
            Text(
                text = role.label,
                style = MaterialTheme.typography.labelMedium,
            )
            // The explicit 10.sp size overrides the size from labelSmall, while the rest of that
            // style is kept.
            Text(
                text = "on role paired",
                style = MaterialTheme.typography.labelSmall,
                fontSize = 10.sp,
            )
        }
    }
}

