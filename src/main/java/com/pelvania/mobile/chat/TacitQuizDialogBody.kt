/*
 * Renders the tacit quiz dialog body as a scrollable column. It shows a header with the title, an
 * optional position-and-status subtitle and a close button, then an optional error banner with
 * retry, then one content branch chosen from the quiz state. The caller owns both answer
 * MutableState holders and every callback. This composable reads the dialog state and actor view,
 * and hands the holders to helper lambdas. Branches are tried in a fixed order and the first match
 * wins, so takedown outranks session status and status outranks the user's own answer.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun TacitQuizDialogBody(
  state: TacitQuizDialogState,
  actorView: TacitQuizActorView?,
  selectedOptionIdState: MutableState<String?>,
  fillBlankAnswerState: MutableState<String>,
  onRetry: () -> Unit,
  onClose: () -> Unit,
  onSubmitAnswer: (String?, String?) -> Unit,
  onNext: () -> Unit,
) {
  // Delegating to the caller's holders makes reads here recompose when those holders change. The
  // holders themselves, not these current values, are what the helper lambdas below receive.
  var selectedOptionId by selectedOptionIdState
  var fillBlankAnswer by fillBlankAnswerState

  Column(
    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
      ) {
        Text(
          text = "默契问答",
          style = MaterialTheme.typography.titleLarge,
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
        )
        // The subtitle appears only when a session exists. It joins the chain position with a
        // status label, so chainPosition 3 yields the third-question prefix followed by the label.
        actorView?.session?.let { session ->
          Text(
            text = "第${session.chainPosition}题 · ${tacitQuizStatusLabel(session.status)}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      // Close stays enabled in every state, including while loading, submitting or advancing.
      IconButton(
        onClick = onClose,
        modifier = Modifier.size(48.dp),
      ) {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭")
      }
    }

    // The error banner sits above whichever content branch is chosen, rather than replacing it.
    state.errorMessage?.let { errorMessage ->
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.corner16,
        color = MaterialTheme.colorScheme.errorContainer,
      ) {
        Column(
          modifier = Modifier.fillMaxWidth().padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
          Text(
            text = errorMessage,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
          )
          // Retry is disabled while a submit or advance is in flight, and a small spinner replaces
          // its label, so the banner cannot start a second request meanwhile.
          Button(
            onClick = onRetry,
            enabled = !state.submitting && !state.advancing,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          ) {
            if (state.submitting || state.advancing) {
              CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
              Text(text = "重试")
            }
          }
        }
      }
    }

    when {
      // The spinner only replaces the content while there is no session to show yet.
      state.loading && actorView == null -> {
        Column(
          modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
          CircularProgressIndicator(modifier = Modifier.size(32.dp))
          Text(
            text = "正在打开题卡",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }

      // This branch is reached only when not loading and there is no actor view. Once an actor
      // view exists, loading no longer hides it, and the branches below render the session as it
      // stands.
      actorView == null -> {
        Text(
          text = "题卡暂时没有准备好。",
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

      // This is checked before status, so a taken-down question shows this message even when its
      // session is expired or revealed, and the reveal content is never drawn for it.
      actorView.session.contentAvailability == "content_takedown" -> {
        TacitQuizStatusMessage(
          title = "这道题暂时不可用",
          body = "题目内容已下架，答案不会在这里展示。",
        )
      }

      // An expired session shows this message instead of answers or the form, regardless of
      // whether the user answered.
      actorView.session.status == "expired" -> {
        TacitQuizStatusMessage(
          title = "这道题已经过期啦",
          body = "下次看到题卡时，及时回答就能和 TA 一起揭晓。",
        )
      }

      actorView.session.status == "revealed" -> {
        TacitQuizRevealContent(actorView)
        // The next button appears only when the actor view allows creating the next question. It
        // is disabled with a spinner while advancing, which blocks a double tap from requesting
        // two new questions.
        if (actorView.canCreateNext) {
          Button(
            onClick = onNext,
            enabled = !state.advancing,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          ) {
            if (state.advancing) {
              CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
              Text(text = "下一道")
            }
          }
        }
      }

      // This branch covers an unrevealed, unexpired session the user has already answered. The
      // wording depends only on partnerAnswered: false gives the waiting-for-partner text, and
      // true gives the result-coming-soon text.
      actorView.ownAnswer != null -> {
        TacitQuizStatusMessage(
          title = if (actorView.partnerAnswered) "TA 已回答" else "答案已提交",
          body = if (actorView.partnerAnswered) "结果马上揭晓，等一下就好。" else "已提交，等 TA 回答。",
        )
      }

      // Because the own-answer case comes first, the answer form appears only while the user has
      // no answer and canAnswer is true. The submitting flag is passed through so the form can
      // reflect an in-flight submission.
      actorView.canAnswer -> {
        // A fill-blank question submits the typed text; every other kind submits the selected
        // option id, which is null if nothing has been picked.
        TacitQuizAnswerContent(
          actorView = actorView,
          selectedOptionId = selectedOptionId,
          onOptionSelected = TacitQuizSelectOptionLambda(selectedOptionIdState),
          fillBlankAnswer = fillBlankAnswer,
          onFillBlankChanged = TacitQuizFillBlankLambda(fillBlankAnswerState),
          onSubmitAnswer = TacitQuizSubmitLambda(actorView, onSubmitAnswer, selectedOptionIdState, fillBlankAnswerState),
          submitting = state.submitting,
        )
      }

      else -> {
        // Not answered yet and not allowed to answer: wait for the partner.
        TacitQuizStatusMessage(
          title = "正在等 TA",
          body = "对方完成回答后，这里会自动揭晓结果。",
        )
      }
    }
  }
}
