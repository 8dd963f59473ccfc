/*
 * Shows one character stat as a tappable row and supplies the fixed help text for that stat.
 * HelpStatRow draws the label and value and passes every tap to the caller's onClick without
 * reading the explanation itself. statExplanation turns a label into its Russian explanation. The
 * two functions are linked only by the label string, so a caller that wants real help text must
 * use exactly the labels that statExplanation matches.
 */
package com.calvelix.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The whole row is one click target, so a tap anywhere on it calls onClick once. Screen readers
 * hear the click label "Пояснение: " plus the stat label, and the row is announced as a button.
 * Because heightIn comes before padding in the modifier chain, the 48 dp minimum includes the 4 dp
 * vertical padding, so the touch target stays at least 48 dp tall even for one-line text. Because
 * clickable comes before padding, the padded area also responds to taps.
 */
@Composable
internal fun HelpStatRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "Пояснение: $label", role = Role.Button, onClick = onClick).heightIn(min = 48.dp).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted label is measured after the unweighted spacer and value, and it takes
        // whatever width is left. A long label therefore wraps instead of pushing the value off
        // screen. The trailing ⓘ mark is part of the label text, so it wraps with the label.
        Text(
            text = "$label  ⓘ",
            modifier = Modifier.weight(1f),
            color = gold,
            fontSize = 14.sp
        )
        // The weighted label uses up all the free width, so SpaceBetween has no gap left to place.
        // This spacer is what keeps label and value at least 12 dp apart.
        Spacer(Modifier.width(12.dp))
        // The value has no weight, so it always gets its natural width first and stays against the
        // right edge.
        Text(
            value,
            color = paper,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Matches the label by exact, case-sensitive string equality against the Russian display names.
 * For example, "Сила" returns the strength text, while "сила" or " Сила" with a leading space
 * falls through to the else branch. An empty or unknown label also gets the generic "explanation
 * not yet available" text rather than an error. Renaming a label where it is displayed therefore
 * needs the same change here, or its help text quietly becomes the fallback.
 */
internal fun statExplanation(label: String): String = when (label) {
    "Сила" -> "Увеличивает урон ближних физических атак, немного повышает максимальное здоровье и увеличивает переносимый вес."
    "Ловкость" -> "Увеличивает урон дальних физических атак, помогает попадать по противнику и повышает вероятность уклонения от физических атак."
    "Интеллект" -> "Увеличивает магический урон, силу лечения и максимальный запас маны у персонажей, использующих ману. Магические атаки не проверяют точность; их урон снижает магическое сопротивление цели."
    "Выносливость" -> "Увеличивает максимальное здоровье, восстановление здоровья вне боя и немного переносимый вес. Повышает вероятность частичного блока физической атаки, снижает физический урон и в меньшей степени магический. Блок и уклонение не действуют на магические атаки."
    "Удача" -> "Понемногу усиливает силу, ловкость, интеллект, выносливость и точность. Повышает шанс критического удара и его урон, шанс выпадения каждой вещи и билета. Не усиливает саму себя и не гарантирует находку."
    "Переносимый вес" -> "Суммарный вес всех вещей в сумке, включая надетые и каждую копию предмета. Базовая вместимость: без класса — 30 кг, воин — 70 кг, следопыт — 55 кг, маг — 45 кг, послушник — 65 кг. Каждая дополнительная сила даёт 1 кг, выносливость — 0,25 кг; бонусы снаряжения добавляются отдельно. Добыча при перегрузе не исчезает, но новый бой недоступен до разгрузки. Склад и скупщик находятся в убежище."
    "Здоровье" -> "Запас сил персонажа. При его исчерпании бой заканчивается поражением. Зависит от выносливости, силы и снаряжения. Сохраняется между боями и постепенно восстанавливается вне боя, в том числе при закрытой игре."
    "Мана" -> "Ресурс магических приёмов. Максимальный запас зависит от интеллекта. Сохраняется между боями, восстанавливается вне боя и навыком сосредоточения в бою."
    "Ярость" -> "Боевой ресурс. Накапливается за успешные атакующие навыки и полученные удары, тратится на сильные приёмы. Запас ограничен, новый бой начинается без накопленной ярости."
    "Азарт" -> "Боевой ресурс. Накапливается за успешные атакующие навыки и уклонения, тратится на сильные приёмы. Запас ограничен, новый бой начинается без накопленного азарта."
    "Точность" -> "Сильно повышает вероятность попадания ближними и дальними физическими навыками. Увеличивает шанс критического урона всех атакующих навыков, включая магические. Магия попадает без проверки точности. Промах физической атакой всё равно расходует ход и ресурс."
    "Физическая защита" -> "Снижает физический урон. Зависит от выносливости и экипировки. Полной неуязвимости не даёт."
    "Магическое сопротивление" -> "Снижает магический урон. Выносливость вносит небольшой вклад. Магические атаки нельзя избежать проверкой точности или заблокировать физическим блоком."
    "Бонус лечения" -> "Усиливает существующие лечебные навыки. Не добавляет новые и не позволяет превысить максимальное здоровье."
    "Блок" -> "Вероятность частично ослабить попавшую физическую атаку. Зависит от выносливости. Не действует на магию."
    "Уклонение" -> "Помогает избежать физической атаки целиком. Результат зависит также от точности противника. На магию не действует."
    "Критический шанс" -> "Вероятность критического урона при попадании атакующим навыком. Работает для ближнего, дальнего и магического урона. Лечение пока не бывает критическим."
    "Критический урон" -> "Множитель урона критического попадания. Защита или сопротивление цели затем уменьшают полученный урон."
    "Регенерация" -> "Восстановление здоровья вне боя. Его скорость зависит от выносливости. Учитывается также время при закрытой игре. В активном бою естественного восстановления нет."
    "Всего опыта" -> "Весь накопленный персонажем опыт. Определяет достигнутый уровень. Поражение и отступление его не отнимают."
    "Опыт уровня" -> "Показывает продвижение к следующему уровню. Опыт дают победы. Повышение уровня даёт свободные очки для самостоятельного распределения; лишний опыт переносится дальше."
    "Решимость" -> "Ресурс путника без класса. Накапливается за успешные атаки и расходуется на навыки. Вне боя не сохраняется."
    "Бонус урона" -> "Дополнительный урон атакующих навыков от надетого снаряжения. Не усиливает лечение."
    "Защита снаряжения" -> "Повышает физическую защиту и уменьшает физический урон. На магический урон этот показатель снаряжения не действует."
    "Урон оружия" -> "Добавляется к урону атакующего навыка. Каждый успешный удар выбирает случайное значение в диапазоне оружия. Вторая рука добавляет половину своего урона. Затем применяются крит и сопротивление. Лечение и чистая защита этот урон не наносят."
    else -> "Пояснение пока недоступно."
}
