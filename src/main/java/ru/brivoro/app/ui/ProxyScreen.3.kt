package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Выбор приложений для прокси: загрузка списка, поле поиска,
// отфильтрованный список и кнопка подтверждения.
@Composable
private fun AppPicker(
    recommended: List<String>,
    initial: Set<String>,
    accent: Color,
    onDone: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Список приложений читаем вне композиции, в IO-потоке.
    val appsState = produceState<List<AppRow>?>(initialValue = null, key1 = recommended) {
        // The rows are built off the main thread, so the first frame shows the spinner instead of
        // waiting for this call.
        value = withContext(Dispatchers.IO) { loadAppRows(context, recommended) }
    }
    // Selection uses plain remember: a recreated screen goes back to initial, and a new initial
    // passed later is ignored while this stays composed.
    var selected by remember { mutableStateOf(initial) }
    // Запрос поиска переживает пересоздание экрана.
    var query by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Gs.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "Назад",
                    tint = Gs.textDim,
                )
            }
            Text(
                text = "ЧТО ГНАТЬ ЧЕРЕЗ ПРОКСИ",
                modifier = Modifier.weight(1f),
                color = accent,
                fontSize = Gs.textSmall,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            // The current selection is reported only here. Going back leaves onDone uncalled.
            IconButton(onClick = { onDone(selected) }) {
                Icon(
                    Icons.Outlined.Check,
                    contentDescription = "Готово",
                    tint = accent,
                )
            }
        }

        val apps = appsState.value
        // The null check must come first; it also lets apps be used as non-null in the branches
        // after it.
        when {
            apps == null -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = accent)
                    Spacer(Modifier.height(Gs.sGroup))
                    Text(
                        "Читаю список приложений…",
                        color = Gs.textDim,
                        fontSize = Gs.textSmall,
                    )
                }
            }
            // With no apps at all, the search field is not shown.
            apps.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Приложений не нашлось",
                    color = Gs.textDim,
                    fontSize = Gs.textSmall,
                )
            }
            else -> {
                Box(
                    modifier = Modifier.padding(horizontal = Gs.sGroup),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ProxyField(
                        "Поиск",
                        query,
                        "название или пакет",
                    ) { query = it }
                }
                // Фильтруем один раз на запрос — не на каждую recomposition списка.
                val visible = remember(apps, query) {
                    // Trimming makes a query of only spaces show the full list, and " maps "
                    // matches a package like "com.example.maps".
                    val q = query.trim()
                    if (q.isEmpty()) apps
                    else apps.filter {
                        it.label.contains(q, ignoreCase = true) ||
                            it.pkg.contains(q, ignoreCase = true)
                    }
                }
                // Since apps is non-empty here, this can only happen for a non-blank query. The
                // message shows the query as typed, untrimmed.
                if (visible.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Ничего не нашлось по «$query»",
                            color = Gs.textDim,
                            fontSize = Gs.textSmall,
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            visible,
                            key = { it.pkg },
                        ) { app ->
                            val on = app.pkg in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Sets are replaced, never mutated, so the state write
                                        // triggers recomposition. Tapping again removes the
                                        // package.
                                        selected = if (app.pkg in selected) selected - app.pkg
                                        else selected + app.pkg
                                    }
                                    .heightIn(min = 52.dp)
                                    .padding(
                                        horizontal = Gs.sGroup,
                                        vertical = Gs.sStep,
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = on,
                                    onClick = null,
                                    colors = RadioButtonDefaults.colors(selectedColor = accent),
                                )
                                Spacer(Modifier.size(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        app.label,
                                        color = if (on) accent else Gs.textDim,
                                        fontSize = Gs.textSmall,
                                    )
                                    Text(
                                        app.pkg,
                                        color = Gs.textDim,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
