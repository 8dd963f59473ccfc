package com.calvelix.game

/**
 * Level n costs 100 + (n-1)*50. For example, 250 gives level 3 with 0 left (100, then 150). At
 * level 60 the remainder is dropped, and negative totals count as 0.
 */
fun progression(total: Long): Pair<Int, Long> {
  var left = total.coerceAtLeast(0); var level = 1
  while (level < 60) {
    val need = 100L + (level - 1) * 50L
    if (left < need) break; left -= need; level++
  }; return level to if (level == 60) 0L else left
}

/**
 * Russian letters, Latin letters, and a hyphen are allowed; the trimmed name
 * must be 3 to 16 characters long and start and end with a letter.
 */
fun isValidHeroName(value: String): Boolean {
  val trimmed = value.trim()
  // The range 'А'..'я' leaves out Ё and ё, so they are listed separately. The letter checks stop a
  // hyphen from opening or closing the name.
  return trimmed.length in 3..16 && trimmed.all { it in 'А'..'я' || it == 'Ё' || it == 'ё' || it in 'A'..'Z' || it in 'a'..'z' || it == '-' } &&
    trimmed.firstOrNull()?.isLetter() == true && trimmed.lastOrNull()?.isLetter() == true
}
