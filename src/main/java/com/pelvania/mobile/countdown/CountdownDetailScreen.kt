package com.pelvania.mobile.countdown

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.R
import com.pelvania.mobile.app.CountdownStatusColors
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTimedAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CountdownDetailScreen(
  viewModel: CountdownViewModel,
  eventId: Long?,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val events by viewModel.albumEvents.collectAsStateWithLifecycle()
  val event = remember(events, eventId) { events.firstOrNull { it.event.id == eventId } }
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val snackbarHostState = remember { SnackbarHostState() }
  val isActiveSurface = LocalMobileSurfaceActive.current
  val latestSurfaceActive = rememberUpdatedState(isActiveSurface)
  val motionProfile = rememberListenBondMotionProfile()
  // Keyed on eventId, so opening another event starts with no save in progress and with the card
  // hidden until it enters.
  val savingState = remember(eventId) { mutableStateOf(false) }
  var saving by savingState
  var cardEntered by remember(eventId) { mutableStateOf(false) }
  // Deliberately not keyed on eventId. The same gate, and its generation count, survives an event
  // switch, so stale jobs stay invalid.
  val saveGate = remember { CountdownDetailSaveGate() }
  // Copies the latest active flag and eventId into the gate after every composition, so the save
  // path and callbacks check current values rather than captured ones.
  SideEffect {
    saveGate.active = isActiveSurface
    saveGate.eventId = eventId
  }
  // Keyed on eventId, so switching events or leaving the screen deactivates the gate, advances its
  // generation and cancels the running save. Any result that arrives later is then dropped.
  DisposableEffect(saveGate, eventId) {
    onDispose {
      saveGate.active = false
      saveGate.generation += 1L
      saveGate.job?.cancel()
      saveGate.job = null
    }
  }
  // The entry animation is only driven while the surface is active. Keying on event != null
  // replays it when the event finishes loading.
  LaunchedEffect(eventId, event != null, isActiveSurface) {
    if (isActiveSurface) {
      cardEntered = event != null
    }
  }
  // Losing the active surface cancels any save in progress and resets saving right away, because
  // the cancelled job will never reach its own reset.
  LaunchedEffect(isActiveSurface) {
    if (!isActiveSurface) {
      saveGate.active = false
      saveGate.generation += 1L
      saveGate.job?.cancel()
      saveGate.job = null
      saving = false
    }
  }

  val cardAlpha by
    animateFloatAsState(
      targetValue = if (cardEntered) 1f else 0f,
      animationSpec = listenBondTimedAnimationSpec(motionProfile, 300),
      label = "countdown-detail-card-alpha",
    )
  val cardScale by
    animateFloatAsState(
      targetValue = if (cardEntered) 1f else 0.96f,
      animationSpec = listenBondTimedAnimationSpec(motionProfile, 300),
      label = "countdown-detail-card-scale",
    )
  // The save button shrinks to 92% while a save is running, which signals that it is disabled.
  val saveScale by
    animateFloatAsState(
      targetValue = if (saving) 0.92f else 1f,
      animationSpec = listenBondControlAnimationSpec(motionProfile),
      label = "countdown-detail-save-scale",
    )

  // 旧系统上写入相册前的存储权限请求
  val permissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (latestSurfaceActive.value) {
        if (granted) {
          // If the event disappeared while the permission dialog was open, event is null and
          // nothing is saved.
          event?.saveCurrentEvent(
            latestSurfaceActive = latestSurfaceActive,
            gate = saveGate,
            eventId = eventId,
            scope = scope,
            saving = saving,
            setSaving = { saving = it },
            context = context,
            snackbarHostState = snackbarHostState,
          )
        } else {
          scope.launch {
            snackbarHostState.showSnackbar("未授予权限，无法将导出的倒数日图片保存到相册")
          }
        }
      }
    }

  Box(modifier = modifier.fillMaxSize()) {
    Image(
      painter = painterResource(R.drawable.dayback),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )
    Box(
      modifier =
        Modifier.fillMaxSize()
          .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.04f)),
    )
    Column(modifier = Modifier.fillMaxSize()) {
      ListenBondSecondaryTopBar(
        title = "倒数日详情",
        onBack = { if (isActiveSurface) onBack() },
        actions = {
          if (isActiveSurface && event != null) {
            CountdownTopBarAction(
              "保存倒数日图片",
              isActiveSurface && !saving,
              saveScale,
              RequestSaveAction(latestSurfaceActive, event, context, permissionLauncher, savingState, saveGate, eventId, scope, snackbarHostState),
            ) {
              Icon(
                imageVector = Icons.Outlined.Save,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
              )
            }
          }
        },
      )

      Box(
        modifier =
          Modifier.fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
      ) {
        if (event != null) {
          CountdownCard(
            presentation = event,
            modifier =
              Modifier.fillMaxWidth()
                .padding(horizontal = CountdownCardSpec.horizontalInset)
                .graphicsLayer {
                  // The animated values are read inside the layer block, so each animation frame
                  // only updates the layer and does not recompose the card.
                  alpha = cardAlpha
                  scaleX = cardScale
                  scaleY = cardScale
                },
          )
        } else {
          CountdownDetailFallback(
            isLoading = eventId != null && events.isEmpty(),
            onBack = { if (isActiveSurface) onBack() },
          )
        }
      }
    }
    if (isActiveSurface) {
      SnackbarHost(
        hostState = snackbarHostState,
        modifier =
          Modifier.align(Alignment.BottomCenter)
            .padding(horizontal = CountdownCardSpec.horizontalInset),
      )
    }
  }
}

/**
 * 倒数日卡片主组件。
 *
 * - 顶部标题区域：填充状态主色，文字居中，size 26。
 * - 中央数字区域：根据天数动态调整字号。
 * - 底部日期区域：固定高度，独立填充日期底色。
 *
 * @param title 事件标题或节点名称。
 * @param targetDate 目标日期。
 * @param modifier 组件外层修饰符。
 */
@Composable
fun CountdownCard(title: String, targetDate: LocalDate, modifier: Modifier = Modifier) {
  // Today is read during composition, so the day count changes only when this card recomposes.
  val today = LocalDate.now()
  CountdownCardContent(
    title = title,
    targetDate = targetDate,
    isCountdown = targetDate.isAfter(today),
    days = countdownDayCount(targetDate, today),
    modifier = modifier,
  )
}

@Composable
fun CountdownCard(presentation: CountdownEventPresentation, modifier: Modifier = Modifier) {
  CountdownCardContent(
    title = presentation.event.title,
    targetDate = presentation.event.targetDate,
    isCountdown = presentation.isCountdown,
    days = presentation.dayCount,
    modifier = modifier,
  )
}

@Composable
private fun CountdownCardContent(
  title: String,
  targetDate: LocalDate,
  isCountdown: Boolean,
  days: Long,
  modifier: Modifier,
) {
  Card(
    modifier = modifier.height(CountdownCardSpec.cardHeight),
    shape = ListenBondShapes.corner16,
    colors = CardDefaults.cardColors(containerColor = CountdownStatusColors.cardSurface),
    elevation = CardDefaults.cardElevation(defaultElevation = CountdownCardSpec.elevation),
  ) {
    Column(modifier = Modifier.fillMaxSize()) {
      // 顶部：身份区域（固定高度，填充状态主色）
      Box(
        modifier =
          Modifier.fillMaxWidth()
            .height(CountdownCardSpec.headerHeight)
            .background(CountdownStatusColors.statusHeader(isCountdown)),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = if (isCountdown) "${title}还有" else "${title}已经",
          modifier = Modifier.padding(horizontal = ListenBondSpacing.xl6),
          color = CountdownStatusColors.cardSurface,
          fontSize = ListenBondTypeScale.font26,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }

      // 中部：数字区域（卡片底色，撑满剩余高度）
      Box(
        modifier = Modifier.fillMaxWidth().weight(1f).background(CountdownStatusColors.cardSurface),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = days.toString(),
          color = CountdownStatusColors.cardInk,
          fontSize = countdownDayNumberFontSize(days),
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.SansSerif,
          maxLines = 1,
        )
      }

      // 底部：日期区域（顶部分割线）
      Column(
        modifier =
          Modifier.fillMaxWidth()
            .height(CountdownCardSpec.footerHeight)
            .background(CountdownStatusColors.dateSurface),
      ) {
        // The divider's height comes out of the fixed footer height, and the date text gets the
        // rest.
        Spacer(
          modifier =
            Modifier.fillMaxWidth()
              .height(CountdownCardSpec.footerDividerHeight)
              .background(CountdownStatusColors.divider),
        )
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
          Text(
            text = countdownTargetDateLabel(targetDate),
            color = CountdownStatusColors.dateText,
            fontSize = ListenBondTypeScale.font20,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
      }
    }
  }
}

/**
 * Longer day numbers get a smaller font so they stay on one line. The bucket comes from
 * countdownDayNumberScale.
 */
private fun countdownDayNumberFontSize(dayCount: Long): TextUnit =
  when (countdownDayNumberScale(dayCount)) {
    CountdownDayNumberScale.LARGE -> ListenBondTypeScale.font120
    CountdownDayNumberScale.MEDIUM -> ListenBondTypeScale.font104
    CountdownDayNumberScale.SMALL -> ListenBondTypeScale.font88
    CountdownDayNumberScale.COMPACT -> ListenBondTypeScale.font72
  }

@Composable
private fun CountdownDetailFallback(isLoading: Boolean, onBack: () -> Unit) {
  Card(
    modifier = Modifier.padding(horizontal = CountdownCardSpec.horizontalInset),
    shape = ListenBondShapes.corner16,
    colors = CardDefaults.cardColors(containerColor = CountdownStatusColors.cardSurface),
    elevation = CardDefaults.cardElevation(defaultElevation = CountdownCardSpec.elevation),
  ) {
    Column(
      modifier =
        Modifier.padding(
          PaddingValues(horizontal = ListenBondSpacing.xl6, vertical = ListenBondSpacing.xl8),
        ),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
    ) {
      if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(ListenBondSpacing.xl8))
      } else {
        Text(
          text = "倒数日不存在",
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
        )
        Text(
          text = "这条倒数日可能已被删除",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )
        Text(
          text = "返回",
          modifier =
            Modifier.clip(CircleShape)
              .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = "返回倒数日列表",
                onClick = onBack,
              )
              .padding(horizontal = ListenBondSpacing.xl6, vertical = ListenBondSpacing.md),
          color = MaterialTheme.colorScheme.primary,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelLarge,
        )
      }
    }
  }
}

internal fun requestSave(
  latestSurfaceActive: State<Boolean>,
  presentation: CountdownEventPresentation,
  context: Context,
  legacyGalleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  saving: MutableState<Boolean>,
  saveGate: CountdownDetailSaveGate,
  eventId: Long?,
  scope: CoroutineScope,
  snackbarHostState: SnackbarHostState,
) {
  // Rechecked at tap time, because the surface can turn inactive or a save can start after the
  // action was built.
  if (latestSurfaceActive.value && !saving.value) {
    // The storage permission is only requested below Android 10 (Q). From Q on, the
    // save runs without it.
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      legacyGalleryPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
      presentation.saveCurrentEvent(
        latestSurfaceActive = latestSurfaceActive,
        gate = saveGate,
        eventId = eventId,
        scope = scope,
        saving = saving.value,
        setSaving = { saving.value = it },
        context = context,
        snackbarHostState = snackbarHostState,
      )
    }
  }
}

private fun CountdownEventPresentation.saveCurrentEvent(
  latestSurfaceActive: State<Boolean>,
  gate: CountdownDetailSaveGate,
  eventId: Long?,
  scope: CoroutineScope,
  saving: Boolean,
  setSaving: (Boolean) -> Unit,
  context: Context,
  snackbarHostState: SnackbarHostState,
) {
  // Rejects the save while inactive, while the gate belongs to another event or generation, or
  // while a save is already running, so repeated taps start only one export.
  if (!latestSurfaceActive.value || !gate.isCurrent(eventId, gate.generation) || saving) return
  // Holds the presentation that was tapped, so the export uses it even if the event list changes
  // mid-save.
  val savePresentation = this
  // Bumping the generation before launching makes any earlier save job fail its isCurrent checks,
  // so only this job may clear saving or show a snackbar.
  val saveGeneration = gate.generation + 1L
  gate.generation = saveGeneration
  setSaving(true)
  gate.job?.cancel()
  val saveJob =
    scope.launch {
      val result =
        try {
          // The coroutine may start after the surface went inactive or another save began, so the
          // generation is checked again before any export work.
          if (!gate.isCurrent(eventId, saveGeneration)) return@launch
          Result.success(
            CountdownShareImageExporter.save(
              context = context,
              presentation = savePresentation,
              shouldProceed = { gate.isCurrent(eventId, saveGeneration) },
            )
          )
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that disposal or a newer save stops this job instead of
          // being reported as a failed save.
          throw e
        } catch (e: Throwable) {
          Result.failure(e)
        }
      // Only the job whose generation is still current clears the job slot, resets saving and
      // reports. A superseded or disposed job exits silently and leaves that state to whoever
      // replaced it.
      if (gate.isCurrent(eventId, saveGeneration)) {
        gate.job = null
        setSaving(false)
        if (result.isSuccess) {
          snackbarHostState.showSnackbar("倒数日图片已保存到相册")
        } else {
          snackbarHostState.showSnackbar("保存失败，请稍后重试")
        }
      }
    }
  // Stored so that the next save or disposal can cancel this job.
  gate.job = saveJob
}
