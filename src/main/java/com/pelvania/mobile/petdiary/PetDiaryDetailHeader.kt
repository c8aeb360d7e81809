/*
 * Lays out a diary entry's header as a full-width, centered column spaced by ListenBondSpacing.md.
 * The column holds the title, the author tag and one metadata line. It only reads from the given
 * PetDiaryUi and keeps no state.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun PetDiaryDetailHeader(
    diary: PetDiaryUi,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = diary.title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        PetDiaryAuthorTag(diary.author)
        // listOfNotNull drops any null part, so no stray separator appears; for example, author
        // "Mimi", a null date and weekday "Mon" give "Mimi · Mon".
        Text(
            text = listOfNotNull(diary.author.displayName, diary.diaryProductDate, diary.weekday).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
